// Stand-in for the Google Maps SDK's GoogleMap: keeps camera, my-location flag and GeoJSON layers; its MapView draws them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	private final MapView view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private boolean myLocationEnabled;
	private final List<GeoJsonLayer> layers = new ArrayList<>();

	GoogleMap(MapView view) {
		this.view = view;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.change.apply(camera);
		view.invalidate();
	}

	/** Moves at once, without animation. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** Stand-in only (GeoJsonLayer's renderer): adds the layer if it is not on the map and redraws. */
	public void addLayer(GeoJsonLayer layer) {
		if (!layers.contains(layer)) {
			layers.add(layer);
		}
		view.invalidate();
	}

	/** Stand-in only (GeoJsonLayer's renderer). */
	public void removeLayer(GeoJsonLayer layer) {
		layers.remove(layer);
		view.invalidate();
	}

	/** Stand-in only: the layers on this map, in drawing order. */
	public List<GeoJsonLayer> getLayers() {
		return layers;
	}
}
