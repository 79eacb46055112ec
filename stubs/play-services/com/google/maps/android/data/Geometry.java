// Stand-in for android-maps-utils' Geometry: a GeoJSON geometry ("Point": LatLng, "LineString": List<LatLng>).
package com.google.maps.android.data;

public interface Geometry<T> {
	String getGeometryType();

	T getGeometryObject();
}
