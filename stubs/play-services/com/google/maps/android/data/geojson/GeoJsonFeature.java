// Stand-in for android-maps-utils' GeoJsonFeature: a geometry with string properties and a point style.
package com.google.maps.android.data.geojson;

import com.google.maps.android.data.Geometry;

import java.util.Map;

public class GeoJsonFeature {

	private final Geometry<?> geometry;
	private final Map<String, String> properties;
	private final GeoJsonLayer layer;
	private GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();

	GeoJsonFeature(Geometry<?> geometry, Map<String, String> properties, GeoJsonLayer layer) {
		this.geometry = geometry;
		this.properties = properties;
		this.layer = layer;
	}

	public Geometry<?> getGeometry() {
		return geometry;
	}

	public boolean hasProperty(String property) {
		return properties.containsKey(property);
	}

	public String getProperty(String property) {
		return properties.get(property);
	}

	public GeoJsonPointStyle getPointStyle() {
		return pointStyle;
	}

	/** Redraws the map when the layer is on it. */
	public void setPointStyle(GeoJsonPointStyle pointStyle) {
		this.pointStyle = pointStyle;
		if (layer.isLayerOnMap()) {
			layer.getMap().addLayer(layer);
		}
	}
}
