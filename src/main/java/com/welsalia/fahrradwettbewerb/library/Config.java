/*
 * Fixed switches and tuning values: live and screenshot modes, the login cookie name and hash
 * salt, the host and certificate trust flag, POI collection radii for normal use and for home
 * testing, and GPS update limits. All of them are compile-time constants, so changing one means
 * rebuilding every class that reads it.
 */
package com.welsalia.fahrradwettbewerb.library;

public class Config {

	public final static boolean LIVE_MODE = true;
	
	public final static boolean SCREENSHOTS_ARE_TAKEN = false;
	
	public final static String COOKIE_NAME = "fw_login";
	public final static String MD5_SALT = "MD5_SALT_PLACEHOLDER";
	
	public final static boolean TRUST_ALL_HOSTS_AND_CERTS = false;
	
	public final static int POI_COLLECT_DISTANCE_METERS = 50;
	public final static int POI_COLLECT_DISTANCE_METERS_FOR_GPS_TRACKING_FOR_TESTING_FROM_HOME = 2000;
	public final static int POI_COLLECT_DISTANCE_METERS_FOR_TESTING_FROM_HOME = 700;
	public final static int POI_COLLECT_DISTANCE_METERS_FOR_TESTING_VIA_MAP_FROM_HOME = 4000;
	
	public final static long GPS_UPDATES_MIN_TIME_MILLIS = 500;               // minimum time interval between GPS location updates (milliseconds)
	public final static float GPS_UPDATES_MIN_DISTANCE_METERS = 0;  // minimum distance between GPS location updates (meters)
	
}
