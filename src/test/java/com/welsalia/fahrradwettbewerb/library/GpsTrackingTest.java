/*
 * Drives the ride-recording screen and its foreground tracking service end to end under
 * Robolectric. It feeds in simulated GPS fixes and NMEA altitude messages, then checks the figures
 * shown, the dialogs and the body of the record request that reaches the test backend. A tracking
 * test logs in and opens the record screen, then calls start to create, bind and start the
 * service. Because fix advances the clock by 10 s per fix, each time asserted follows from a count
 * of fixes. deliverStop hands the stop request to the same service controller, which the service
 * field shares with start, so a stop must follow a start within one test.
 */
package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import contestbackend.ContestBackend;

/**
 * GPS tracking (J15) and business rides (J16). The movement analyser and the tracking service read
 * System.currentTimeMillis, so they are instrumented to run on Robolectric's clock like the screen.
 */
@Config(instrumentedPackages = {"com.welsalia.fahrradwettbewerb.library.MovementAnalyser",
		"com.welsalia.fahrradwettbewerb.library.GpsTrackingService"},
		shadows = GpsTrackingTest.StreetGeocoder.class)
public class GpsTrackingTest extends AppTestSupport {

	/** Reverse geocoding answers with a street name made of the point. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		/**
		 * Replaces Geocoder's lookup for every test in this class: it ignores maxResults and
		 * returns a single address whose line is built from the point, so 47.2686, 11.3933 yields
		 * "Weg 47.2686/11.3933, Innsbruck".
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.GERMAN);
			// Locale.US keeps the decimal separator a dot whatever the default locale is, so the
			// expected address strings match exactly.
			address.setAddressLine(0, String.format(Locale.US, "Weg %.4f/%.4f, Innsbruck", latitude, longitude));
			return Collections.singletonList(address);
		}
	}

	private Application app;
	private LocationManager locationManager;
	// Controller of the service created by the latest start call; deliverStop runs the stop
	// command and destroy on this same controller.
	private ServiceController<GpsTrackingService> service;

	// Runs before each test, so the record screen finds both location permissions granted and the
	// GPS provider on; a test that needs the opposite revokes them itself.
	@Before
	public void gpsOnAndAllowed() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void trackARideFromTheRecordActionAndSaveIt() {
		Activity overview = loginAs("ben", "ben2026");
		shadowOf(overview).clickMenuItem(R.id.quickActionRecordButton);
		// Ben has one bike, so the record action opens the tracking view at once.
		RecordActivity record = openStartedActivity(overview, RecordActivity.class);
		visibleView(record, R.id.gpsTracking);
		GpsTrackingService gps = start(record);

		// The service must run in the foreground with the tracking notification on the silent
		// channel, whose channel has no sound, whose tap opens the record screen, and with a wake
		// lock held.
		Notification notification = shadowOf(gps).getLastForegroundNotification();
		assertEquals(Constants.TRACKING_NOTIFICATION_ID, shadowOf(gps).getLastForegroundNotificationId());
		assertEquals(Constants.NOTIFICATION_CHANNEL_ID_SILENT, notification.getChannelId());
		assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()).getSound());
		assertEquals(RecordActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Six fixes 0.002° of latitude apart give five steps of about 0.222 km each, so about 1.11
		// km in all; speed 5 marks each of them as moving.
		for (int i = 0; i <= 5; i++) {
			fix(47.2600 + i * 0.002, 11.3930, 5);
		}
		// Polled rather than asserted once, since the digit views may be updated after fix
		// returns.
		waitUntil("1,11 km on the screen", () -> shownKm(record).equals("0001,11"));

		record.findViewById(R.id.toggleTrackingButton).performClick();
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.11 km", text(result.findViewById(R.id.recordedDistance)));
		// Pressing save leads to the stop request; deliverStop then checks that the service left
		// the foreground, stopped itself and released the wake lock.
		press(result, AlertDialog.BUTTON_POSITIVE);
		deliverStop(record, gps);

		JsonObject ride = lastRecord();
		assertEquals(1.11, ride.get("value").getAsDouble(), 0.005);
		assertTrue(ride.get("gpsTracked").getAsBoolean());
		assertEquals("gefahrene_km", ride.get("submission_type").getAsString());
		assertEquals(21, ride.get("S_Rad").getAsInt());
		assertEquals(0, ride.get("pausetime").getAsInt());
		// After saving, the screen opens the timeline with the bike bell flag set.
		Intent timeline = startedIntent(record, TimelineActivity.class);
		assertTrue(timeline.getBooleanExtra("playBikeBellSound", false));
	}

	@Test
	public void trackABusinessRideWithTheAddressesOfItsFirstAndLastFix() {
		RecordActivity record = openFromDrawer(loginAs("ben", "ben2026"), "Kilometer eintragen", RecordActivity.class);
		// For a business ride the start button stays disabled and shows the waiting label until a
		// first fix arrives.
		record.findViewById(R.id.dienstfahrtButton).performClick();
		Button startButton = record.findViewById(R.id.toggleTrackingButton);
		waitUntil("start waits for a fix", () -> !startButton.isEnabled()
				&& text(startButton).equals(record.getString(R.string.waitingForGpsSignal)));
		// A fix at speed 0 is enough to enable start.
		fix(47.2686, 11.3933, 0);
		waitUntil("start enabled by the fix", startButton::isEnabled);

		GpsTrackingService gps = start(record);
		// Five fixes give four steps of 0.002°, about 0.89 km, ending at 47.2686 + 0.008 =
		// 47.2766, which StreetGeocoder turns into the stop address.
		for (int i = 0; i <= 4; i++) {
			fix(47.2686 + i * 0.002, 11.3933, 6);
		}
		// The same toggle stops the ride; a business ride shows its result in the screen's own
		// panel, not in a dialog.
		startButton.performClick();
		deliverStop(record, gps);
		visibleView(record, R.id.dienstfahrtTrackingResult);
		assertTrue(text(record.findViewById(R.id.rideToWorkHeadline)).contains("0.89 km"));
		// The addresses come from the geocoder and are awaited, since they may be filled in after
		// the panel appears.
		waitUntil("addresses", () -> text(record.findViewById(R.id.rideToWorkStartAddress)).length() > 0
				&& text(record.findViewById(R.id.rideToWorkStopAddress)).length() > 0);
		assertEquals("Weg 47.2686/11.3933, Innsbruck", text(record.findViewById(R.id.rideToWorkStartAddress)));
		assertEquals("Weg 47.2766/11.3933, Innsbruck", text(record.findViewById(R.id.rideToWorkStopAddress)));
		record.findViewById(R.id.saveDienstfahrtButton).performClick();

		JsonObject ride = lastRecord();
		assertTrue(ride.get("dienstfahrt").getAsBoolean());
		assertEquals(0.89, ride.get("value").getAsDouble(), 0.005);
		JsonObject start = ride.getAsJsonObject("start");
		JsonObject end = ride.getAsJsonObject("end");
		assertEquals("Weg 47.2686/11.3933, Innsbruck", start.get("location").getAsString());
		assertEquals(47.2686, start.get("latitude").getAsDouble(), 1e-9);
		// modified is false because the geocoded addresses were saved without being edited.
		assertFalse(start.get("modified").getAsBoolean());
		assertEquals("Weg 47.2766/11.3933, Innsbruck", end.get("location").getAsString());
		assertEquals(47.2766, end.get("latitude").getAsDouble(), 1e-9);
		assertFalse(end.get("modified").getAsBoolean());
		// Only the shape of the timestamp is checked: two-digit hour and minute, then
		// dot-separated date digit groups, since its value follows the simulated clock.
		assertTrue(start.get("timestamp").getAsString().matches("\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\.\\d{4}"));
	}

	@Test
	public void trackingWithoutPermissionOrWithGpsOffAsksAndDoesNotStart() {
		// Undoes both settings made by gpsOnAndAllowed.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity overview = loginAs("ben", "ben2026");
		clickDrawerEntry(overview, "Kilometer eintragen");
		ActivityController<RecordActivity> screen = startedActivityController(overview, RecordActivity.class);
		RecordActivity record = screen.get();

		// No permission: the app asks for it; the user refuses and nothing listens to the GPS.
		record.findViewById(R.id.trackingButton).performClick();
		// The test answers the permission request itself through onRequestPermissionsResult, since
		// no system dialog is shown under Robolectric.
		ShadowActivity.PermissionsRequest asked = shadowOf(record).getLastRequestedPermission();
		assertEquals(Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, asked.requestCode);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		record.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

		// Granted, but GPS is off: the app asks to switch it on in the settings.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The same request is answered again, now granted; the screen then finds GPS off and shows
		// its dialog.
		record.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		press(latestAlertDialog(record.getString(R.string.gpsIsDisabled)), AlertDialog.BUTTON_POSITIVE);
		Intent settings;
		do { // the screens started before are listed too
			settings = shadowOf(record).getNextStartedActivityForResult().intent;
		} while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction()));
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

		// Back from the settings with GPS on, the screen listens to the GPS.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The screen checks the provider again when the settings screen returns, even with
		// RESULT_CANCELED.
		shadowOf(record).receiveResult(settings, Activity.RESULT_CANCELED, null);
		// The screen itself is the one registered location listener.
		assertEquals(Collections.singletonList(record), shadowOf(locationManager).getLocationUpdateListeners());
		record.findViewById(R.id.cancelButton).performClick();
		// the screen's own listening ends with the screen
		screen.pause().stop().destroy();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void anAnalyserThatWasNotStartedNeitherFailsNorCountsAPause() {
		// An analyser used without start: an update at 5 m/s must neither throw nor count as
		// movement five minutes later, and unpause without a pause adds no paused time.
		MovementAnalyser notStarted = new MovementAnalyser();
		Location moving = new Location(LocationManager.GPS_PROVIDER);
		moving.setSpeed(5);
		notStarted.update(moving);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		assertTrue(notStarted.noCurrentMovement());
		MovementAnalyser unpaused = new MovementAnalyser();
		unpaused.unpause();
		assertEquals(0, unpaused.getCumulatedPausedTimeMillis());
	}

	@Test
	public void distanceClimbAndPauseCountOnlyWhileRiding() {
		Activity overview = loginAs("ben", "ben2026");
		shadowOf(overview).clickMenuItem(R.id.quickActionRecordButton);
		RecordActivity record = openStartedActivity(overview, RecordActivity.class);
		GpsTrackingService gps = start(record);

		// The counted stretches are 47.2600→47.2620, 47.2620→47.2640, 47.3000→47.3020 and the
		// final 20 × 0.001°, that is 3 × 0.222 + 2.224, about 2.89 km.
		fix(47.2600, 11.3930, 5);
		fix(47.2620, 11.3930, 5);
		// A fix while standing (speed 0) adds nothing, also not the detour to its point.
		fix(47.2630, 11.3950, 0);
		fix(47.2640, 11.3930, 5);

		// A manual pause stops the GPS; the stretch ridden meanwhile and the pause are not riding.
		record.findViewById(R.id.pauseButton).performClick();
		assertEquals(record.getString(R.string.manuallyPaused), text(record.findViewById(R.id.pauseState)));
		// While paused the service no longer listens, so the next three fixes reach nothing but
		// still move the clock on by 30 s.
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(gps));
		fix(47.2700, 11.3930, 5);
		fix(47.2800, 11.3930, 5);
		fix(47.2900, 11.3930, 5);
		record.findViewById(R.id.unpauseButton).performClick();
		// The jump from 47.2640 to this first fix after unpausing is not added to the distance.
		fix(47.3000, 11.3930, 5);
		fix(47.3020, 11.3930, 5);

		// Climb comes from the NMEA altitudes, averaged over the last 30 and counted from the 16th on.
		for (int i = 1; i <= 20; i++) {
			// Altitudes rise 2 m per message, from 602 to 640 m, each sent just before the fix of
			// the same moment.
			nmea(600 + 2 * i);
			fix(47.3020 + i * 0.001, 11.3930, 5);
		}
		record.findViewById(R.id.toggleTrackingButton).performClick();
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2.89 km", text(result.findViewById(R.id.recordedDistance)));
		assertTrue(text(result.findViewById(R.id.recordedVerticalDistance)).endsWith(": 5 m"));
		// 29 fixes 10 s apart, 30 s of them paused.
		assertTrue(text(result.findViewById(R.id.recordedElapsedTime)).endsWith(": 0:04:50"));
		// Moving time is the elapsed time minus the manual pause: 290 s − 30 s = 260 s, shown as
		// 0:04:20.
		assertTrue(text(result.findViewById(R.id.recordedMovingTime)).endsWith(": 0:04:20"));
		press(result, AlertDialog.BUTTON_POSITIVE);
		deliverStop(record, gps);

		JsonObject ride = lastRecord();
		assertEquals(2.89, ride.get("value").getAsDouble(), 0.005);
		assertEquals(5, ride.get("Hoehenmeter").getAsInt());
		// pausetime carries the 30 s of manual pause.
		assertEquals(30, ride.get("pausetime").getAsInt());
	}

	@Test
	public void standingStillPausesAlertsAndFinallyEndsTheRide() {
		Activity overview = loginAs("ben", "ben2026");
		shadowOf(overview).clickMenuItem(R.id.quickActionRecordButton);
		ActivityController<RecordActivity> screen = startedActivityController(overview, RecordActivity.class);
		RecordActivity record = screen.get();
		GpsTrackingService gps = start(record);
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		TextView pauseState = record.findViewById(R.id.pauseState);

		fix(47.2600, 11.3930, 5);
		fix(47.2620, 11.3930, 5);
		// 250 s without movement (more than 240 s): automatically paused from then on.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(240));
		fix(47.2620, 11.3930, 0);
		waitUntil("automatic pause shown", () -> text(pauseState).equals(record.getString(R.string.automaticallyPaused)));
		// Moving again ends the pause (10 s long).
		fix(47.2640, 11.3930, 5);
		waitUntil("automatic pause over", () -> text(pauseState).isEmpty());

		// 31 min without movement: the phone vibrates and the screen asks whether to finish.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
		fix(47.2640, 11.3930, 0);
		assertTrue(shadowOf(vibrator).isVibrating());
		// The negative button keeps the ride going, so the later alert can still come.
		press(latestAlertDialog(record.getString(R.string.noMovementAlertHeadline)), AlertDialog.BUTTON_NEGATIVE);

		// With the screen off, 2 h without movement alert once more.
		screen.pause().stop();
		// 31 min and 10 s plus 90 min and 10 s since the last movement is more than 2 h.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(90));
		fix(47.2640, 11.3930, 0);
		assertTrue(shadowOf(vibrator).isVibrating());

		// Back on screen, the ride is finished by itself; the pauses are not moving time.
		screen.start().resume();
		// The result dialog appears on resume without stop being pressed.
		AlertDialog result = latestAlertDialog(record.getString(R.string.recordGpsTrackingResultHeadline));
		assertTrue(text(result.findViewById(R.id.recordedMovingTime)).endsWith(": 0:35:40"));
		// The neutral button ends without saving: the timeline opens and no record request reaches
		// the backend.
		press(result, AlertDialog.BUTTON_NEUTRAL);
		deliverStop(record, gps);
		startedIntent(record, TimelineActivity.class);
		assertTrue(requests("record").isEmpty());
	}

	@Test
	public void aRideNotSavedIsOfferedAgainWhenTheRecordScreenComesBack() {
		Activity overview = loginAs("ben", "ben2026");
		shadowOf(overview).clickMenuItem(R.id.quickActionRecordButton);
		ActivityController<RecordActivity> screen = startedActivityController(overview, RecordActivity.class);
		start(screen.get());
		// Four fixes give three steps of 0.002°, about 0.67 km.
		for (int i = 0; i <= 3; i++) {
			fix(47.2600 + i * 0.002, 11.3930, 5);
		}
		// The user leaves the app, and Android ends its process during the ride.
		screen.pause().stop();
		StateHolder.setState(null);

		// The login screen goes straight on to the overview without typing, and the drawer then
		// opens the record screen, which offers the ride left unsaved.
		Activity overviewAgain = openStartedActivity(openLoginScreen(), MyAccountActivity.class);
		openFromDrawer(overviewAgain, "Kilometer eintragen", RecordActivity.class);
		AlertDialog offer = latestAlertDialog(app.getString(R.string.recordUnsavedGpsTrackingResultHeadline));
		assertEquals("0.67 km", text(offer.findViewById(R.id.unsavedRecordedDistance)));
		// Accepting the offer sends a normal GPS-tracked record that keeps the distance and the
		// bike.
		press(offer, AlertDialog.BUTTON_POSITIVE);

		JsonObject ride = lastRecord();
		assertEquals(0.67, ride.get("value").getAsDouble(), 0.005);
		assertEquals(21, ride.get("S_Rad").getAsInt());
		assertTrue(ride.get("gpsTracked").getAsBoolean());
	}

	/** Presses start; the service is created for the start request and handed to the screen's binding. */
	private GpsTrackingService start(RecordActivity record) {
		// Only created here: the start command runs once the screen's start request is delivered
		// below.
		service = Robolectric.buildService(GpsTrackingService.class).create();
		// Registers this service's binder, so the screen's bindService connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, GpsTrackingService.class), service.get().onBind(null));
		record.findViewById(R.id.toggleTrackingButton).performClick();
		// The first started service must be the start request; it is delivered with start id 1 and
		// the stop later with id 2.
		Intent started = shadowOf(record).getNextStartedService();
		assertEquals(GpsTrackingService.START_FOREGROUND_ACTION, started.getAction());
		service.withIntent(started).startCommand(0, 1);
		// Idling the main looper runs the queued connection and UI work, after which the toggle
		// reads stop.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(record.getString(R.string.stop), text(record.findViewById(R.id.toggleTrackingButton)));
		return service.get();
	}

	/** Hands the screen's stop request to the service, which leaves the foreground and ends. */
	private void deliverStop(RecordActivity record, GpsTrackingService gps) {
		// Expects the screen to have sent its stop request already; intents without an action are
		// skipped until it comes.
		Intent stop;
		do { // binding requests are listed among the started services too
			stop = shadowOf(record).getNextStartedService();
		} while (stop.getAction() == null);
		assertEquals(GpsTrackingService.STOP_FOREGROUND_ACTION, stop.getAction());
		service.withIntent(stop).startCommand(0, 2);
		assertTrue(shadowOf(gps).isForegroundStopped());
		assertTrue(shadowOf(gps).isStoppedBySelf());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		service.destroy();
	}

	/** A GPS fix 10 s after the previous one. */
	private void fix(double latitude, double longitude, float speed) {
		// Advancing before the fix puts both its time and its elapsed realtime 10 s after the
		// previous fix.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(speed);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		// Idling delivers the location to the listeners before fix returns, so the following
		// assertions see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GGA sentence with the given altitude above sea level. */
	private void nmea(double altitude) {
		// Only the altitude field changes between messages; each message carries the simulated
		// current time.
		shadowOf(locationManager).simulateNmeaMessage(String.format(Locale.US,
				"$GPGGA,120000.00,4716.000,N,01123.580,E,1,08,0.9,%.1f,M,47.0,M,,*47", altitude), System.currentTimeMillis());
	}

	// Joins the digit views from thousands down to hundredths with a comma, so 1.11 km reads
	// "0001,11".
	private static String shownKm(RecordActivity record) {
		return text(record.findViewById(R.id.cumulatedDistanceDigit1000)) + text(record.findViewById(R.id.cumulatedDistanceDigit100))
				+ text(record.findViewById(R.id.cumulatedDistanceDigit10)) + text(record.findViewById(R.id.cumulatedDistanceDigit1))
				+ "," + text(record.findViewById(R.id.cumulatedDistanceDigit01)) + text(record.findViewById(R.id.cumulatedDistanceDigit001));
	}

	/** The body of the newest RECORD call the backend received, once it has arrived. */
	private static JsonObject lastRecord() {
		// A one-element array, because the lambda may only capture effectively final variables.
		final String[] last = new String[1];
		waitUntil("RECORD at the backend", () -> {
			List<String> requests = ContestBackend.getRequests();
			// An empty request log gives "", which never starts with "record ", so the wait goes
			// on.
			last[0] = requests.isEmpty() ? "" : requests.get(requests.size() - 1);
			return last[0].startsWith("record ");
		});
		// Strips the "record " prefix; the rest of the logged request is the JSON body.
		return JsonParser.parseString(last[0].substring("record ".length())).getAsJsonObject();
	}
}
