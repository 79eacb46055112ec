/*
 * Runs as a foreground Android service that listens to the GPS provider and turns each fix into
 * ride statistics, point-of-interest collections and inactivity alerts. The platform calls
 * onCreate first, which registers listeners, and onStartCommand, which starts or stops the
 * foreground recording. onLocationChanged then adds distance to the shared State, feeds altitude
 * averaging and movement analysis, and checks proximity to uncollected points. Altitude comes
 * separately from NMEA GGA sentences, parsed into lastMslAltitude and averaged on each usable
 * location. Bound clients reach the instance through LocalBinder to read fix status and to pause
 * or resume tracking, which also unregisters and re-registers the GPS listeners.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GpsTrackingService extends Service implements LocationListener, OnNmeaMessageListener {

    public static final String STOP_FOREGROUND_ACTION = "STOP_FOREGROUND_ACTION";
    public static final String START_FOREGROUND_ACTION = "START_FOREGROUND_ACTION";

    private static final Logger logger = Logger.getLogger(GpsTrackingService.class);

    /**
     * Size of the sliding window of altitude samples that are averaged to smooth out single noisy
     * NMEA readings.
     */
    private static final int LAST_X_ALTITUDE_VAL_COUNT = 30;

    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Most recent location of any kind, with or without speed; it is used for point-of-interest
     * checks and returned to clients.
     */
    private Location lastLocation;
    /**
     * Time base is SystemClock.elapsedRealtime(); -1 means no recent location with speed, and
     * checkIfGpsFixWasLost treats any value of 0 or less as no fix.
     */
    private long lastLocationMillis;
    private boolean isGpsFix;

    // list of not yet collected POI locations per challenge ID
    private Map<Integer, List<Location>> listOfAllNonCollectedPOIsPerChallengeId;

    /**
     * listOfAllNonCollectedGoblins is not read or written by the methods here; tmpList is scratch
     * space for one removal in checkIfPOIWasCollected.
     */
    private List<Location> listOfAllNonCollectedGoblins;
    private List<Location> tmpList;

    private FileCache fileCache;

    /**
     * Previous location that reported a positive speed; distance is measured from it, and null
     * means the next such location only sets a new reference point.
     */
    private Location lastUsableLocation;
    /**
     * Window of recent MSL altitudes, oldest first; -1 marks an empty slot, and only positive
     * entries count toward the average.
     */
    private double[] lastXAltitudes;
    /**
     * Shared loop counter reused by onCreate and processAltitudeData, so its value between calls
     * has no meaning.
     */
    private int altitudeIndex;
    private double tmpAltitude;
    private double tmpAltitudeSum;
    /**
     * Wall-clock time of the last parsed GGA sentence; starting at 0 means the first one is parsed
     * at once.
     */
    private long lastAltitudeDataPointMillis;
    private double lastMslAltitude;
    /**
     * Previous window average, compared with the new one to detect a climb.
     */
    private double lastUsableAltitude;
    private int availableValues;

    private String appName;
    private List<Integer> goblinChallengeIds;
    private List<Integer> passathonChallengeIds;
    private List<Integer> collectingFunChallengeIds;

    private MovementAnalyser movementAnalyser;
    private boolean trackingWasManuallyPaused;

    /**
     * Each alert flag ensures its alert sounds once per period without movement; both are cleared
     * when recent movement is detected or the analyser is started.
     */
    private boolean noMovementAlertTriggered;
    private boolean noMovementForVeryLongTimeAlertTriggered;

    // a list of the number of collected POIs per challenge ID, but only "since tracking was started", i.e. not in the past
    private Map<Integer,Integer> foundPOIsSinceTrackingWasStartedPerChallengeId = new HashMap<Integer,Integer>();
    /**
     * Kept in a field because the same callback instance must be passed to
     * unregisterGnssStatusCallback.
     */
    private GnssStatus.Callback mGnssStatusCallback;
    /**
     * Makes register and unregister idempotent, since pausing, resuming and onDestroy may call
     * them in any order or more than once.
     */
    private boolean gpsListenersRegistered;

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service instance from the
         * binder.
         */
        GpsTrackingService getService() {
            // Return this service instance so clients can call public methods
            return GpsTrackingService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Challenge IDs are read once per service instance, so challenges added later are not
        // checked until the service is recreated.
        this.fileCache = new FileCache(getApplication(), false);
        this.goblinChallengeIds = ((MyApplication) getApplication()).getPOIChallengeIdsForPoiType(POIType.GOBLIN);
        this.passathonChallengeIds = ((MyApplication) getApplication()).getPOIChallengeIdsForPoiType(POIType.LIGHTHOUSE);
        this.collectingFunChallengeIds = ((MyApplication) getApplication()).getPOIChallengeIdsForPoiType(POIType.COLLECTINGFUN);
        this.movementAnalyser = new MovementAnalyser();
        if(StateHolder.getState().disableMovementAnalyser) {
            this.movementAnalyser.deactivateWarnings();
        }

        // Filling every slot with -1 makes the window start empty, so early averages use only the
        // samples received so far.
        this.lastXAltitudes = new double[LAST_X_ALTITUDE_VAL_COUNT];
        this.altitudeIndex = 0;
        for(; altitudeIndex < this.lastXAltitudes.length; altitudeIndex++ ) {
            this.lastXAltitudes[altitudeIndex] = -1;
        }

        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            registerListeners();
            // A cached GPS location less than 30 s old by wall clock counts as a fix right away; a
            // 45 s old one leaves lastLocationMillis at -1.
            Location lastKnownLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if( lastKnownLocation != null ) {
                isGpsFix = (System.currentTimeMillis() - lastKnownLocation.getTime())  < 30000;
                if( isGpsFix ) {
                    // The age check uses wall-clock time but the stored timestamp is
                    // elapsedRealtime, because checkIfGpsFixWasLost compares it with
                    // elapsedRealtime.
                    lastLocationMillis = SystemClock.elapsedRealtime();
                } else {
                    lastLocationMillis = -1;
                }
            } else {
                lastLocationMillis = -1;
            }
        } catch (SecurityException e) {
            logger.e( "failed to add GPS listener!" ,e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appName = "Fahrradwettbewerb";

        // The platform passes a null intent when it restarts a sticky service after killing it;
        // nothing is restarted here and the service just stays alive.
        if (intent == null) {
            logger.i("onStartCommand(): intent was null!!!!!!!");
            return Service.START_STICKY;
        }

        // Callers may pass a string resource ID for the notification title; 0 or a missing extra
        // keeps the default name.
        int appNameId = intent.getIntExtra("appNameStringId", 0);
        if (appNameId != 0) {
            appName = getResources().getString(appNameId);
        }
        Utilities.createNotificationChannel(this, appName, true);

        if (intent.getAction().equals(START_FOREGROUND_ACTION)) {
            logger.i("Received Start Foreground Intent");
            Intent notificationIntent = new Intent(this, RecordActivity.class);
            notificationIntent.setAction("MAIN_ACTION");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
            // FLAG_CANCEL_CURRENT replaces any earlier intent with the same request code.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            Notification notification;
            // Android 8.0 and later requires a notification channel for the builder; older
            // versions use the compat builder and set priority directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder notificationBuilder = new Notification.Builder(this, Constants.NOTIFICATION_CHANNEL_ID_SILENT)
                        .setSmallIcon(R.drawable.icon_row_bike)
                        .setContentTitle(appName)
                        .setContentText(getResources().getString(R.string.recording))
                        .setOngoing(true)
                        .setAutoCancel(false);
                notificationBuilder.setContentIntent(pendingIntent);
                notification = notificationBuilder.build();
            } else {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_row_bike)
                        .setContentTitle(appName)
                        .setContentText(getResources().getString(R.string.recording))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOngoing(true)
                        .setAutoCancel(false);
                notificationBuilder.setContentIntent(pendingIntent);
                notification = notificationBuilder.build();
            }

            // Must follow soon after a foreground-service start, or the platform stops the
            // service; it also keeps the process running while the app is in the background.
            startForeground(Constants.TRACKING_NOTIFICATION_ID, notification);

            String lockTag = "FahrradwettbewerbLibrary::WakeLock";
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.MANUFACTURER.equals("Huawei")) {
                // Huawei devices on Android 6 get a different lock tag
                lockTag = "LocationManagerService";
            }
            // A partial wake lock keeps the CPU running with the screen off, so location callbacks
            // keep arriving during the ride.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag);
            wakeLock.acquire();

            startMovementAnalyser();

            // Every challenge of every generic point-of-interest type starts at 0, so counts from
            // earlier recordings are not shown as new finds.
            for (POIType poiType : Utilities.getAllGenericPOIChallengeTypes()) {
                for (int challengeId : ((MyApplication)getApplication()).getPOIChallengeIdsForPoiType(poiType)) {
                    foundPOIsSinceTrackingWasStartedPerChallengeId.put(challengeId, 0);
                }
            }
        } else if (intent.getAction().equals(STOP_FOREGROUND_ACTION)) {
            logger.i("Received Stop Foreground Intent");
            // Release is wrapped so a failure still lets the service leave the foreground and
            // stop.
            try {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable t) {
                logger.e("failed to release wake lock! ",t);
            }
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.i("in onDestroy()");

        // Listeners are removed here because stopSelf alone does not detach them from the
        // LocationManager.
        unregisterListeners();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onLocationChanged(Location location) {
        if( location == null ) {
            return;
        }
        lastLocation = location;

        State state = StateHolder.getState();

        // only locations that report a speed are used for the distance, so
        // standing still doesn't add up distance
        if( location.hasSpeed() ) {
            if( location.getSpeed() > 0 ) {
                if (lastUsableLocation != null) {
                    // While paused, distance is not added. A manual pause also drops
                    // lastUsableLocation, so the paused stretch is never counted when tracking
                    // resumes.
                    if (!trackingWasManuallyPaused) {
                        // Distance is the straight-line metres from the previous moving fix; for
                        // example, fixes 12 m apart add 12 to cumulatedDistance.
                        state.cumulatedDistance += location.distanceTo(lastUsableLocation);
                    }
                    processAltitudeData(location);
                }

                lastUsableLocation = location;
            }

            lastLocationMillis = SystemClock.elapsedRealtime();
        } else {
            lastLocationMillis = -1;
        }
        movementAnalyser.update(location);

        // All three point-of-interest types are checked against lastLocation, so proximity is
        // tested whether or not the fix reports speed.
        checkIfPOIWasCollected(POIType.GOBLIN, goblinChallengeIds, lastLocation);
        checkIfPOIWasCollected(POIType.LIGHTHOUSE, passathonChallengeIds, lastLocation);
        checkIfPOIWasCollected(POIType.COLLECTINGFUN, collectingFunChallengeIds, lastLocation);

        // Inactivity alerts are only evaluated after startMovementAnalyser has run for a
        // foreground recording.
        if (movementAnalyser.wasStarted()) {
            analyseMovement();
        }
    }

    private void registerListeners() {
        if (!gpsListenersRegistered) {
            logger.i("++ registering GPS listeners" );
            try {
                // The callback keeps the fix state current between location updates: a first fix
                // sets it, engine stop clears it, and satellite updates re-check how old the last
                // location is.
                mGnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        isGpsFix = true;
                        lastLocationMillis = SystemClock.elapsedRealtime();
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        checkIfGpsFixWasLost();
                    }

                    @Override
                    public void onStopped() {
                        isGpsFix = false;
                        lastLocationMillis = -1;
                    }
                };
            } catch (SecurityException e) {
                logger.e("failed to register GPS listener!" ,e);
            }
            try {
                // Each registration has its own try block, so one failing on missing permission
                // does not stop the others.
                locationManager.addNmeaListener(this);
            } catch (SecurityException e) {
                logger.e("failed to register GPS listener!" ,e);
            }
            try {
                // Minimum time and distance come from Config; updates are delivered to
                // onLocationChanged on this object.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Config.GPS_UPDATES_MIN_TIME_MILLIS, Config.GPS_UPDATES_MIN_DISTANCE_METERS, this);
                locationManager.registerGnssStatusCallback(mGnssStatusCallback);
            } catch (SecurityException e) {
                logger.e("failed to register GPS listener!" ,e);
            }
            // The flag is set even if a registration threw, so another call does nothing until
            // unregisterListeners runs.
            gpsListenersRegistered = true;
        }
    }

    private void unregisterListeners() {
        if (gpsListenersRegistered) {
            logger.i("-- unregistering GPS listeners" );
            // Each removal is tried separately, so one unknown listener does not leave the others
            // registered.
            try {
                locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            } catch (IllegalArgumentException e) {
                logger.e("failed to unregister listener!" ,e);
            }
            try {
                locationManager.removeNmeaListener(this);
            } catch (IllegalArgumentException e) {
                logger.e("failed to unregister listener!" ,e);
            }
            try {
                locationManager.removeUpdates(this);
            } catch (IllegalArgumentException e) {
                logger.e("failed to unregister listener!" ,e);
            }
            gpsListenersRegistered = false;
        }
    }

    private void processAltitudeData(Location location) {
        // Stricter than the caller's speed > 0 check: altitude is sampled only when moving faster
        // than 0.5 m/s, so standing nearly still does not fill the window.
        if( !location.hasSpeed() || location.getSpeed() <= 0.5 ) {
            return;
        }

        // Shifts every sample one slot toward the front, dropping the oldest, and appends the
        // latest NMEA altitude at the end.
        for( altitudeIndex = 1; altitudeIndex < lastXAltitudes.length; altitudeIndex++ ) {
            lastXAltitudes[altitudeIndex - 1] = lastXAltitudes[altitudeIndex];
        }
        // The value appended is whatever GGA sentence was parsed last, so one altitude may be
        // sampled several times if no newer sentence was parsed.
        lastXAltitudes[lastXAltitudes.length - 1] = lastMslAltitude;

        // now calculate the average of all available values
        availableValues = 0;
        tmpAltitudeSum = 0;
        for( altitudeIndex = 0; altitudeIndex < lastXAltitudes.length; altitudeIndex++ ) {
            // Only positive entries count, so empty -1 slots and zero altitudes are left out of
            // both the sum and the count.
            if( lastXAltitudes[altitudeIndex] > 0) {
                availableValues++;
                tmpAltitudeSum += lastXAltitudes[altitudeIndex];
            }
        }
        // With no positive entry this is 0/0, which gives NaN; the climb check below then fails
        // and NaN becomes the stored previous average.
        tmpAltitude = tmpAltitudeSum / (double)availableValues;


        // add the climb to the cumulated vertical distance once enough values are available
        if( tmpAltitude > 0 && lastUsableAltitude > 0 ) {
            // Only climbs are added and only with more than 15 samples; for example, an average
            // moving from 100.0 m to 100.4 m over 20 samples adds 0.4 m.
            if( (tmpAltitude - lastUsableAltitude) > 0 && availableValues > 15 ) {
                if (!trackingWasManuallyPaused) {
                    StateHolder.getState().cumulatedVerticalDistance += (tmpAltitude - lastUsableAltitude);
                }
            }
        }
        // Stored even when paused or when descending, so a later climb is measured from the
        // current level rather than an older one.
        lastUsableAltitude = tmpAltitude;
    }

    private void checkIfPOIWasCollected(POIType type, List<Integer> challengeIds, Location locationToCheck) {
        State state = StateHolder.getState();

        int range = Config.POI_COLLECT_DISTANCE_METERS;

        // One username gets a separate collection radius from Config instead of the normal one.
        if (state.username != null && state.username.equalsIgnoreCase("sample_rider")) {
            range = Config.POI_COLLECT_DISTANCE_METERS_FOR_GPS_TRACKING_FOR_TESTING_FROM_HOME;
        }

        if( listOfAllNonCollectedPOIsPerChallengeId == null ) {
            listOfAllNonCollectedPOIsPerChallengeId = new HashMap<Integer, List<Location>>();
        }

        for (int challengeId : challengeIds) {
            // lazily build the list of not yet collected POIs for this challenge
            if( listOfAllNonCollectedPOIsPerChallengeId.get(challengeId) == null ) {
                listOfAllNonCollectedPOIsPerChallengeId.put(challengeId, Utilities.recreateListOfAllNonCollectedPOIs(type, challengeId, getApplication(), fileCache));
            }

            // Returns the uncollected points within range metres of the location to check.
            List<Location> foundLocations = Utilities.getNearbyPOILocations(locationToCheck, listOfAllNonCollectedPOIsPerChallengeId.get(challengeId).toArray(new Location[0]), range);

            if (foundLocations != null && !foundLocations.isEmpty()) {
                for (Location foundLocation : foundLocations) {
                    String foundLocationId = Utilities.location2Id(foundLocation);

                    // make sure we don't have this POI in our list of found POIs/collected goblins yet!
                    List<String> collectedPOIIds = Utilities.getFoundPOIIds(type, challengeId, state, getApplication(), fileCache);
                    if (!collectedPOIIds.contains(foundLocationId)) {
                        collectedPOIIds.add(foundLocationId);
                        Utilities.putFoundPOIIds(challengeId, state, collectedPOIIds);

                        // Each newly found ID goes into both the found list and the unsaved list,
                        // so it is shown at once and can still be saved later.
                        List<String> unsavedFoundPOIIds = Utilities.getUnsavedFoundPOIIds(type, challengeId, state, getApplication(), fileCache);
                        unsavedFoundPOIIds.add(foundLocationId);

                        Utilities.putUnsavedFoundPOIIds(challengeId, state, unsavedFoundPOIIds);
                        Utilities.notifyUserThatPOIWasJustCollected(getApplication(), type, challengeId);

                        // remove this POI from our location list, so we won't have to check it again
                        tmpList = listOfAllNonCollectedPOIsPerChallengeId.get(challengeId);
                        // Removing the point means it cannot match again, even if the rider stays
                        // near it.
                        tmpList.remove(foundLocation);
                        listOfAllNonCollectedPOIsPerChallengeId.put(challengeId, tmpList);

                        // remember for each challenge how many were found since the last time the tracking was started
                        foundPOIsSinceTrackingWasStartedPerChallengeId.put(challengeId, getFoundPOIsSinceTrackingWasStarted(challengeId) + 1);
                    }
                }
            }
        }
    }


    private void analyseMovement() {
        if( !this.trackingWasManuallyPaused ) {
            movementAnalyser.noCurrentMovement();
            movementAnalyser.recentMovementDetected();
        }

        // react to movement analyser's status, but only if we're not paused
        if( !this.trackingWasManuallyPaused ) {
            // The very-long inactivity alert takes priority; the shorter one is only checked when
            // the very-long condition is not met.
            if (movementAnalyser.warningsActivated()) {
                if (movementAnalyser.noMovementForVeryLongTime()) {
                    if (!noMovementForVeryLongTimeAlertTriggered) {
                        alertUser();
                        noMovementForVeryLongTimeAlertTriggered = true;
                    }
                } else if (movementAnalyser.noMovementAnymore()) {
                    if (!noMovementAlertTriggered) {
                        alertUser();
                        noMovementAlertTriggered = true;
                    }
                }
            }
            // Movement clears both flags, so each alert can sound again after the next stop.
            if (movementAnalyser.recentMovementDetected()) {
                noMovementAlertTriggered = false;
                noMovementForVeryLongTimeAlertTriggered = false;
            }
        }
    }

    private void alertUser() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 500 ms and then plays the bell sound, so the alert is noticed with or
        // without sound.
        vibrator.vibrate(500);
        Ghettoblaster.playBikeBellSound(getApplication());
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling GPS clears the fix at once instead of waiting for a satellite status update.
        if( provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            isGpsFix = false;
            lastLocationMillis = -1;
        }
    }

    private void checkIfGpsFixWasLost() {
        if( lastLocationMillis > 0) {
            // The fix counts as held only if a location with speed arrived within the last 10 s;
            // one 12 s old makes isGpsFix false.
            isGpsFix = (SystemClock.elapsedRealtime() - this.lastLocationMillis) < 10000;
        } else {
            isGpsFix = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if( provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            // isGpsFix will be set to true a few seconds later anyway
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * @param timestamp in case we lose NMEA messages, it might be a good idea
     *                  to implement use of this method and discard the altitude
     *                  if we haven't received an NMEA new message for a certain
     *                  time
     */
    public void onNmeaReceived(long timestamp, String nmea) {
        // throttle: parse at most one GGA message (the one with the altitude) every 5 seconds
        if( (System.currentTimeMillis() - lastAltitudeDataPointMillis) > 5000 && nmea.startsWith("$GPGGA") ) {
            parseNmeaString(nmea);
            lastAltitudeDataPointMillis = System.currentTimeMillis();
        }
    }

    @Override
    public void onNmeaMessage(String nmea, long timestamp) {
        // throttle: parse at most one GGA message (the one with the altitude) every 5 seconds
        if( (System.currentTimeMillis() - lastAltitudeDataPointMillis) > 5000 && nmea.startsWith("$GPGGA") ) {
            parseNmeaString(nmea);
            lastAltitudeDataPointMillis = System.currentTimeMillis();
        }
    }

    private void parseNmeaString(String nmea) {
        if( nmea.startsWith("$") ) {
            // split drops trailing empty fields, so a short sentence can give fewer tokens, which
            // the length check covers.
            String[] nmeaTokens = nmea.split(",");

            if( nmeaTokens[0].startsWith("$GPGGA") ) {
                // altitude is the 10th field/token
                if( nmeaTokens.length >= 10 ) {
                    // An empty altitude field, as sent without a fix, leaves the previous
                    // lastMslAltitude in place.
                    if( !nmeaTokens[9].isEmpty() ) {
                        try {
                            // A value that cannot be parsed is logged, and the previous altitude
                            // is kept.
                            lastMslAltitude = Double.parseDouble(nmeaTokens[9]);
                        } catch( NumberFormatException ex ) {
                            logger.e("failed to parse NMEA string/token: " +nmeaTokens[9]);
                        }
                    }
                }
            }
        }
    }


    /**
     * May be null until the first location arrives.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    public long getLastLocationMillis() {
        return lastLocationMillis;
    }

    public boolean isGpsFix() {
        return isGpsFix;
    }

    private void startMovementAnalyser() {
        this.movementAnalyser.start();
        this.noMovementAlertTriggered = false;
        this.noMovementForVeryLongTimeAlertTriggered = false;
    }

    public void pauseMovementAnalyser() {
        this.movementAnalyser.pause();
    }

    public void unpauseMovementAnalyser() {
        this.movementAnalyser.unpause();
    }

    public void deactivateMovementAnalyserWarnings() {
        this.movementAnalyser.deactivateWarnings();
    }

    public MovementAnalyser getMovementAnalyser() {
        return movementAnalyser;
    }

    public void setTrackingWasManuallyPaused(boolean trackingWasManuallyPaused) {
        // The flag is set before the listeners change, so any callback still arriving is treated
        // as paused.
        this.trackingWasManuallyPaused = trackingWasManuallyPaused;

        // stop listening to location updates while tracking is paused
        if (trackingWasManuallyPaused) {
            unregisterListeners();
            // Clearing the reference point means the first moving fix after resuming only sets a
            // new starting point, so the gap while paused adds no distance.
            lastUsableLocation = null;
        } else {
            registerListeners();
        }
    }

    public boolean trackingWasManuallyPaused() {
        return trackingWasManuallyPaused;
    }

    public void resetFoundPOIsSinceTrackingWasStarted() {
        // Replaces the map instead of zeroing it, so every challenge reads as 0 through
        // getFoundPOIsSinceTrackingWasStarted until its next find.
        this.foundPOIsSinceTrackingWasStartedPerChallengeId = new HashMap<Integer, Integer>();
    }

    public int getFoundPOIsSinceTrackingWasStarted(int challengeId) {
        // Challenges with no entry, such as those reset or never started, report 0 instead of
        // null.
        if (foundPOIsSinceTrackingWasStartedPerChallengeId.get(challengeId) != null) {
            return foundPOIsSinceTrackingWasStartedPerChallengeId.get(challengeId);
        } else {
            return 0;
        }
    }

}
