// Stand-in for Google Play services' ResolvableApiException: a failure the user can fix on the screen its intent opens.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {

	private final Intent resolution;

	public ResolvableApiException(String message, Intent resolution) {
		super(message);
		this.resolution = resolution;
	}

	/** The user's answer comes back to the activity's onActivityResult with the request code. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startActivityForResult(resolution, requestCode);
	}
}
