/*
 * Maps SDK initialization callback that only logs whether the SDK reported the LATEST or the
 * LEGACY renderer; any other value is ignored, and nothing else is changed.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

public class MyOnMapsSdkInitializedCallback implements OnMapsSdkInitializedCallback {

	private static final Logger logger = Logger.getLogger(MyOnMapsSdkInitializedCallback.class);
	
	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
		switch (renderer) {
		case LATEST:
			logger.i("################### The latest version of the map renderer is used.");
			break;
		case LEGACY:
			logger.i("################### The legacy version of the map renderer is used.");
			break;
		default:
			break;
		}

	}

}
