/*
 * Tracks the device's location and whether it currently has a satellite fix, for callers that poll
 * getLastLocation, isGpsFix and getGPSReception. startCollectingGpsData starts a settings check,
 * requests fused high-accuracy updates, registers a GNSS status callback, and then sets the fix
 * flag from the cached last location. Three asynchronous sources share lastLocation,
 * lastLocationMillis and isGpsFix: the fused callback records each location and when it arrived,
 * GNSS events set or re-check the fix flag against that time, and the cached-location listener
 * sets its starting value. stopCollectingGpsData removes both callbacks.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentSender;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welsalia.fahrradwettbewerb.library.util.Logger;

public class LocationUpdateReceiver {
    private static final Logger logger = Logger.getLogger(LocationUpdateReceiver.class);

    private LocationCallback locationCallback;
    private LocationManager locationManager;
    private GnssStatus.Callback mGnssStatusCallback;
    private FusedLocationProviderClient fusedLocationClient;

    private Location lastLocation;
    /**
     * Arrival time of the latest location or first fix, on the elapsedRealtime clock; the GNSS
     * stop handler and the cached-location listener reset it to -1.
     */
    private long lastLocationMillis;
    /**
     * Only the GNSS callback and the cached-location listener change this, so a fused location
     * alone never sets it true.
     */
    private boolean isGpsFix;

    private Activity activity;

    public LocationUpdateReceiver(LocationManager locationManager, Activity activity) {
        this.locationManager = locationManager;
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        this.activity = activity;

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result leaves the previous location and timestamp in place.
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    lastLocation = location;
                    // elapsedRealtime is monotonic, so wall-clock changes cannot break the
                    // 20-second loss check. Only the last location of a batch is kept.
                    lastLocationMillis = SystemClock.elapsedRealtime();
                }
            }
        };

        mGnssStatusCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
                // Each satellite status event re-checks the fix flag against the last location's
                // arrival time; this is the only caller of the 20-second loss rule.
                checkIfGpsFixWasLost();
            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onStopped() {
                // Clearing both values means later status checks also report no fix until a new
                // location or first fix arrives.
                isGpsFix = false;
                lastLocationMillis = -1;
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void onFirstFix(int ttffMillis) {
                isGpsFix = true;
                // Starts the 20-second window at the first fix, even before any fused location is
                // delivered.
                lastLocationMillis = SystemClock.elapsedRealtime();
            }
        };
    }

    /**
     * Wraps IllegalArgumentException and SecurityException in LocationUpdateReceiverException; the
     * outer catch also covers a SecurityException thrown by getLastLocation.
     */
    @SuppressLint("MissingPermission")
    public void startCollectingGpsData() throws LocationUpdateReceiverException {
        try {
            try {
                startLocationUpdates();
            } catch(IllegalArgumentException e) {
                logger.e("something went wrong! " + e);
                throw new LocationUpdateReceiverException("Failed to turn on GPS", e);
            }
            fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        // The cached location counts as a fix only if its wall-clock time is under
                        // 30 seconds old; for example, one stamped 12000 ms ago gives true and
                        // restarts the window, and one 45000 ms old gives false and -1.
                        isGpsFix = System.currentTimeMillis() - location.getTime() < 30 * 1000;
                        if (isGpsFix)
                            lastLocationMillis = SystemClock.elapsedRealtime();
                        else
                            lastLocationMillis = -1;
                    } else {
                        lastLocationMillis = -1;
                    }
                }
            });
        } catch(SecurityException e) {
            logger.e("something went wrong! " + e);
            throw new LocationUpdateReceiverException("Failed to turn on GPS", e);
        }
    }

    /**
     * The settings check runs asynchronously, so the request is returned and used at once, before
     * the user answers any resolution dialog.
     */
    @SuppressLint("MissingPermission")
    private LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = LocationRequest.create();
        long UPDATE_INTERVAL = 10 * 1000;
        // The loss window is twice this interval, so an update that comes a little late does not
        // mark the fix lost between updates.
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(activity);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            }
        });

        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Ask the user to enable the required location settings
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // The system dialog's result goes back to this activity with request code
                        // 1.
                        resolvable.startResolutionForResult(activity,
                                1);
                    } catch (IntentSender.SendIntentException sendEx) {
                    }
                }
            }
        });

        return mLocationRequest;
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() throws LocationUpdateReceiverException {
        try {
            // Updates arrive on the main looper, so onLocationResult writes the shared fields on
            // the main thread.
            fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, Looper.getMainLooper());
            locationManager.registerGnssStatusCallback(mGnssStatusCallback);
        } catch(SecurityException e) {
            logger.e("something went wrong! " + e);
            throw new LocationUpdateReceiverException("Failed to turn on GPS", e);
        }
    }

    /**
     * An IllegalArgumentException from either removal is caught here and not passed to the caller.
     */
    public void stopCollectingGpsData() {
        try {
            stopLocationUpdates();
        } catch(IllegalArgumentException e) {
        }
    }

    private void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
        locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isGpsFix() {
        return isGpsFix;
    }

    /**
     * Maps the last location's accuracy radius in metres to a band, where smaller is better; for
     * example, 12 m is over the 8 m limit but within 15 m, giving OK, and anything over 50 m gives
     * NONE.
     */
    public GpsReception getGPSReception() {
        if (lastLocation != null && lastLocation.hasAccuracy()) {
            if (lastLocation.getAccuracy() <= 8f)
                return GpsReception.GOOD;
            else if (lastLocation.getAccuracy() <= 15f)
                return GpsReception.OK;
            else if (lastLocation.getAccuracy() <= 25f)
                return GpsReception.WEAK;
            else if (lastLocation.getAccuracy() <= 50f)
                return GpsReception.BAD;
            else
                return GpsReception.NONE;
        }
        // No location yet, or a location without an accuracy estimate, also gives NONE.
        return GpsReception.NONE;
    }

    // The fix counts as lost when no location arrived within the last 20 seconds, two update
    // intervals
    private void checkIfGpsFixWasLost() {
        // A value of -1 or less means "no usable fix". For example, a location stamped 22000 ms
        // ago exceeds the 20000 ms window, so the fix counts as lost.
        if (lastLocationMillis > 0) {
            // Both sides of this subtraction use the elapsedRealtime clock; for example, an age of
            // 15000 ms keeps the fix.
            isGpsFix = SystemClock.elapsedRealtime() - lastLocationMillis < 20 * 1000 ? true : false;
        } else
            isGpsFix = false;
    }
}
