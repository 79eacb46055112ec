// Stand-in for android-maps-utils' GeoJsonLayer: reads Point/LineString features (with properties) and puts them on a GoogleMap.
package com.google.maps.android.data.geojson;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses a FeatureCollection, Feature or bare geometry recursively into features holding Point or
 * LineString geometry, with non-null properties kept as strings; unlike android-maps-utils, which
 * also handles Polygon and the Multi types, it drops every other geometry. Adding or removing the
 * layer goes through the GoogleMap's layer list, which isLayerOnMap checks.
 */
public class GeoJsonLayer {

	private final GoogleMap map;
	private final List<GeoJsonFeature> features = new ArrayList<>();

	/** Other geometry types are skipped. */
	public GeoJsonLayer(GoogleMap map, JSONObject geoJsonFile) {
		this.map = map;
		try {
			parse(geoJsonFile);
		} catch (JSONException e) {
			throw new IllegalArgumentException("GeoJSON file could not be parsed.", e);
		}
	}

	public GeoJsonLayer(GoogleMap map, int resourceId, Context context) throws IOException, JSONException {
		this(map, readRawResource(resourceId, context));
	}

	private static JSONObject readRawResource(int resourceId, Context context) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = context.getResources().openRawResource(resourceId)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		return new JSONObject(out.toString("UTF-8"));
	}

	private void parse(JSONObject json) throws JSONException {
		String type = json.getString("type");
		if ("FeatureCollection".equals(type)) {
			JSONArray array = json.getJSONArray("features");
			for (int i = 0; i < array.length(); i++) {
				parse(array.getJSONObject(i));
			}
		} else if ("Feature".equals(type)) {
			addFeature(json.optJSONObject("geometry"), json.optJSONObject("properties"));
		} else {
			addFeature(json, null);
		}
	}

	private void addFeature(JSONObject geometry, JSONObject properties) throws JSONException {
		if (geometry == null) {
			return;
		}
		final String type = geometry.getString("type");
		JSONArray coordinates = geometry.getJSONArray("coordinates");
		final Object object;
		if ("Point".equals(type)) {
			object = latLng(coordinates);
		} else if ("LineString".equals(type)) {
			List<LatLng> line = new ArrayList<>();
			for (int i = 0; i < coordinates.length(); i++) {
				line.add(latLng(coordinates.getJSONArray(i)));
			}
			object = line;
		} else {
			return;
		}
		Map<String, String> values = new HashMap<>();
		if (properties != null) {
			for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (!properties.isNull(key)) {
					values.put(key, properties.getString(key));
				}
			}
		}
		features.add(new GeoJsonFeature(new Geometry<Object>() {
			public String getGeometryType() {
				return type;
			}

			public Object getGeometryObject() {
				return object;
			}
		}, values, this));
	}

	/** GeoJSON positions are [longitude, latitude]. */
	private static LatLng latLng(JSONArray position) throws JSONException {
		return new LatLng(position.getDouble(1), position.getDouble(0));
	}

	public Iterable<GeoJsonFeature> getFeatures() {
		return features;
	}

	public GoogleMap getMap() {
		return map;
	}

	public void addLayerToMap() {
		map.addLayer(this);
	}

	public void removeLayerFromMap() {
		map.removeLayer(this);
	}

	public boolean isLayerOnMap() {
		return map != null && map.getLayers().contains(this);
	}
}
