// Stand-in for Google Play services' LocationRequest: the requested update interval and priority.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval = 60 * 60 * 1000;
	private int priority = 102;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	/**
	 * Any value is kept; the library rejects unknown priority values.
	 */
	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public int getPriority() {
		return priority;
	}
}
