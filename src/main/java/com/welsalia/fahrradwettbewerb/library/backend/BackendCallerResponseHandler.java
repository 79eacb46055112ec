/*
 * Callback that receives a BackendResponse together with the Android Activity it concerns.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import android.app.Activity;

public interface BackendCallerResponseHandler {
	abstract void handleResponse(BackendResponse backendResponse, Activity activity);
}
