// Stand-in for android-maps-utils' GeoJsonPointStyle: icon and title of a point feature.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class GeoJsonPointStyle {

	private BitmapDescriptor icon;
	private String title;

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
