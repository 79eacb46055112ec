// Stand-in for the Google Maps SDK's BitmapDescriptor: the bitmap of a map icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Stand-in only: the placeholder map draws this bitmap. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
