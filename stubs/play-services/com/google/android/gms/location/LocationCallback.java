// Stand-in for Google Play services' LocationCallback: receives the fixes a FusedLocationProviderClient hands on.
package com.google.android.gms.location;

public abstract class LocationCallback {

	public void onLocationResult(LocationResult locationResult) {
	}
}
