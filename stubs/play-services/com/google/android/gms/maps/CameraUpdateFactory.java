// Stand-in for the Google Maps SDK's CameraUpdateFactory: makes camera changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition camera) {
		return new CameraUpdate(current -> camera);
	}

	/** Keeps the current tilt and bearing. */
	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate(current -> new CameraPosition(target, zoom, current.tilt, current.bearing));
	}
}
