// Stand-in for the Google Maps SDK's MapView: hands out its GoogleMap and draws a plain placeholder of its layers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;

import java.util.List;

public class MapView extends FrameLayout {

	private GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/**
	 * These lifecycle calls are empty here, unlike the SDK, where they start and stop the map;
	 * this view draws without them.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	/** The callback runs on the main looper. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (map == null) {
			map = new GoogleMap(this);
		}
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a flat background, lines and point markers are drawn, with no map tiles, labels or
		// gestures, unlike the SDK.
		canvas.drawColor(Color.rgb(232, 228, 216));
		if (map == null) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * density);
		paint.setColor(Color.rgb(40, 90, 200));
		for (GeoJsonLayer layer : map.getLayers()) {
			for (GeoJsonFeature feature : layer.getFeatures()) {
				Geometry<?> geometry = feature.getGeometry();
				if ("LineString".equals(geometry.getGeometryType())) {
					Path path = new Path();
					for (Object point : (List<?>) geometry.getGeometryObject()) {
						float[] xy = toScreen((LatLng) point, density);
						if (path.isEmpty()) path.moveTo(xy[0], xy[1]); else path.lineTo(xy[0], xy[1]);
					}
					canvas.drawPath(path, paint);
				} else if ("Point".equals(geometry.getGeometryType())) {
					float[] xy = toScreen((LatLng) geometry.getGeometryObject(), density);
					Bitmap icon = feature.getPointStyle().getIcon() != null ? feature.getPointStyle().getIcon().getBitmap() : null;
					if (icon != null) {
						// anchored at the bottom centre, like a map marker
						canvas.drawBitmap(icon, xy[0] - icon.getWidth() / 2f, xy[1] - icon.getHeight(), null);
					} else {
						drawDot(canvas, xy, Color.RED, density);
					}
				}
			}
		}
		// The dot comes from the GPS provider's last known fix at draw time, not from a location
		// source of its own as in the SDK.
		if (map.isMyLocationEnabled()) {
			try {
				Location location = ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					drawDot(canvas, toScreen(new LatLng(location.getLatitude(), location.getLongitude()), density), Color.BLUE, density);
				}
			} catch (SecurityException e) {
				// no location permission: no dot
			}
		}
	}

	private void drawDot(Canvas canvas, float[] xy, int color, float density) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawCircle(xy[0], xy[1], 6 * density, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(40, 90, 200));
	}

	/** Web Mercator around the camera target; the world is 256 dp wide at zoom 0. Tilt and bearing are ignored. */
	private float[] toScreen(LatLng point, float density) {
		CameraPosition camera = map.getCameraPosition();
		double worldPx = 256 * density * Math.pow(2, camera.zoom);
		double x = (point.longitude - camera.target.longitude) / 360 * worldPx;
		double y = (mercator(point.latitude) - mercator(camera.target.latitude)) / (2 * Math.PI) * worldPx;
		return new float[] {(float) (getWidth() / 2.0 + x), (float) (getHeight() / 2.0 - y)};
	}

	private static double mercator(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}
}
