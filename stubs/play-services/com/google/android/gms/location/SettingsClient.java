// Stand-in for Google Play services' SettingsClient: location settings are satisfied while the GPS provider is on.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

	private final LocationManager locationManager;

	SettingsClient(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Fails with a ResolvableApiException that opens the location settings when GPS is off. */
	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return Tasks.forResult(new LocationSettingsResponse());
		}
		return Tasks.forException(new ResolvableApiException("GPS is disabled",
				new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
	}
}
