// Stand-in for the Google Maps SDK's MapsInitializer: always succeeds and reports the preferred renderer (LATEST by default).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MapsInitializer {

	public enum Renderer { LEGACY, LATEST }

	private MapsInitializer() {
	}

	/** Returns 0 (success); the callback runs on the main looper. */
	public static int initialize(Context context, Renderer preferredRenderer, final OnMapsSdkInitializedCallback callback) {
		final Renderer renderer = preferredRenderer != null ? preferredRenderer : Renderer.LATEST;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
		}
		return 0;
	}
}
