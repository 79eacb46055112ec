/*
 * Drives the app's POI challenge features end to end under Robolectric. A test logs in, opens
 * screens through the drawer or from started intents, and feeds simulated GPS fixes into the
 * shadow LocationManager. It then checks screens, dialogs, the shared StateHolder state and the
 * requests that ContestBackend records. The helpers here wrap the location shadow, read a
 * challenge's found and unsaved POI ids from the current state, and find the newest showing dialog
 * with a given title. Finds go from a fix into the state, then to the backend once a save
 * succeeds. The last test builds a State by hand and calls Utilities directly, without any login.
 */
package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.welsalia.fahrradwettbewerb.library.backend.POIChallenge;
import com.welsalia.fahrradwettbewerb.library.backend.TimelineEvent;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import contestbackend.ContestBackend;

/**
 * POI challenges: challenge data at login, the Passathon and CollectingFun screens, finding POIs by
 * GPS on a challenge screen and while tracking, saving and syncing found POIs.
 */
public class POIChallengeTest extends AppTestSupport {

	/**
	 * POI ids have the form Utilities.location2Id gives: latitude and longitude joined by a comma.
	 * The last test checks this form for this value.
	 */
	private static final String IGLS = "47.23052,11.41030";
	/**
	 * The id that a challenge 2 find must produce in the tracking and offline tests.
	 */
	private static final String HOFGARTEN = "47.26986,11.39770";

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Grants both location permissions, then turns the GPS provider on or off. Passing false lets
	 * the permission check pass while the screen still reaches the "GPS ist ausgeschaltet" dialog.
	 */
	private static void allowLocation(boolean gpsOn) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** A GPS fix with 5 m accuracy, as the receiver gets it. */
	private static void fix(double latitude, double longitude) {
		// Time and elapsed realtime are read from the clocks at the moment of the call, so each
		// fix carries the time it is sent. The GNSS first-fix call follows the location on the
		// same shadow.
		Location location = location(latitude, longitude);
		location.setAccuracy(5);
		location.setSpeed(4);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		shadowOf(locationManager()).simulateGnssStatusFirstFix(1000);
	}

	private static List<String> found(int challengeId) {
		// Passes null for everything except the challenge id and the state. The result therefore
		// reflects whatever StateHolder holds right now, whether the app set it or the test did.
		return Utilities.getFoundPOIIds(null, challengeId, StateHolder.getState(), null, null);
	}

	private static List<String> unsaved(int challengeId) {
		return Utilities.getUnsavedFoundPOIIds(null, challengeId, StateHolder.getState(), null, null);
	}

	/** The newest alert dialog still showing that has the title (a later one may have been dismissed). */
	private static AlertDialog latestDialogTitled(String title) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the end because ShadowDialog lists dialogs in the order they were shown.
		// Skipping dialogs that are no longer showing lets a test reopen a dialog with the same
		// title after dismissing the first one.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		// Failing here, instead of returning null, puts the missing title into the test report.
		throw new AssertionError("no dialog " + title);
	}

	private static GoogleMap mapOf(Dialog dialog) {
		// A one-element array is used because the async callback can only write into an
		// effectively final holder. waitUntil then polls until the callback has run and at least
		// one GeoJSON layer exists, since pins() would find nothing on an empty map.
		GoogleMap[] map = new GoogleMap[1];
		((MapView) dialog.findViewById(R.id.poiMapDialogMap)).getMapAsync(m -> map[0] = m);
		waitUntil("map", () -> map[0] != null && map[0].getLayers().size() > 0);
		return map[0];
	}

	/** The point features' names and their pin icons. */
	private static Map<String, BitmapDescriptor> pins(GoogleMap map) {
		// Keyed by each feature's name property, so two points with the same name keep only the
		// last icon. Features that are not points are skipped. Tests compare these icons for
		// equality to tell found pins from unfound ones.
		Map<String, BitmapDescriptor> pins = new HashMap<>();
		for (GeoJsonLayer layer : map.getLayers()) {
			for (GeoJsonFeature feature : layer.getFeatures()) {
				if ("Point".equals(feature.getGeometry().getGeometryType())) {
					pins.put(feature.getProperty("name"), feature.getPointStyle().getIcon());
				}
			}
		}
		return pins;
	}

	@Test
	public void loginLoadsTheChallengesAndTheDrawerOpensPassathonWithRoutesPOIsAndMap() {
		// Drawer item 3 must be the Passathon entry and show an icon drawable. Challenge 1 must
		// already hold 6 valid POI ids right after login.
		Activity overview = loginAs("anna", "anna2026");
		ListView drawer = overview.findViewById(R.id.left_drawer);
		DrawerMenuEntry passathonEntry = (DrawerMenuEntry) drawer.getAdapter().getItem(3);
		assertEquals("Passathon Tirol", passathonEntry.getTitle());
		assertNotNull(((ImageView) drawer.getAdapter().getView(3, null, drawer).findViewById(R.id.drawerListItemIcon)).getDrawable());
		assertEquals(6, StateHolder.getState().allValidPOIIDsPerChallenge.get(1).size());

		PassathonActivity passathon = openFromDrawer(overview, "Passathon Tirol", PassathonActivity.class);
		View screen = passathon.findViewById(android.R.id.content);
		assertEquals("Passathon Tirol", text(screen, R.id.poiCollectionHeadline));
		assertEquals("0 von 6 gefunden | Level 0", text(screen, R.id.poiCollectionLevelsTopText));
		passathon.findViewById(R.id.poiCollectionWebsiteLinkButton).performClick();
		// The website button starts a view intent. getNextStartedActivity removes that intent from
		// the queue, so a second call would see the next one.
		assertEquals("https://challenge-site.example", shadowOf(passathon).getNextStartedActivity().getDataString());

		ListView routes = passathon.findViewById(R.id.poiCollectionRoutesList);
		assertEquals(2, routes.getAdapter().getCount());
		View route = routes.getAdapter().getView(0, null, routes);
		assertEquals("Mittelgebirge", text(route, R.id.poiCollectionRoutesListEntryName));
		assertEquals(View.VISIBLE, route.findViewById(R.id.poiCollectionRoutesListEntryDistance).getVisibility());
		// A route row's info part opens a list dialog titled with the route's name. A POI row's
		// info part then loads a detail page whose path ends in the POI id and its name.
		route.findViewById(R.id.poiCollectionRoutesListEntryInfoPart).performClick();
		ListView pois = latestDialogTitled("Mittelgebirge").findViewById(R.id.poiListDialogList);
		assertEquals(3, pois.getAdapter().getCount());
		View igls = pois.getAdapter().getView(1, null, pois);
		assertEquals("Igls", text(igls, R.id.poiCollectionPoiListEntryName));
		igls.findViewById(R.id.poiCollectionPoiListEntryInfoPart).performClick();
		WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
		assertEquals("https://cycling-contest.example/dashboard/app/poidetail/" + IGLS + "/Igls", shadowOf(page).getLastLoadedUrl());

		route.findViewById(R.id.poiCollectionRoutesListEntryMapPart).performClick();
		GoogleMap map = mapOf(latestDialogTitled("Mittelgebirge"));
		// The route's map shows two layers and three point features. Nothing is found yet, so
		// every pin shares one icon and the set of icons has size 1.
		assertEquals(2, map.getLayers().size());
		assertEquals(3, pins(map).size());
		assertEquals(1, new HashSet<>(pins(map).values()).size());
	}

	@Test
	public void timelineSyncsFoundPOIsAndItsLevelRowOpensPassathon() {
		Activity overview = loginAs("anna", "anna2026");
		TimelineActivity timeline = openFromDrawer(overview, "Timeline", TimelineActivity.class);
		// Opening the timeline starts the sync. The state's timeline events stay null until the
		// sync finishes, so the test polls before reading the requests.
		waitUntil("timeline", () -> StateHolder.getState().timelineEvents != null);
		// The request before the last must be the download of found POIs. The assert message
		// prints the whole request list if the order differs.
		assertTrue(ContestBackend.getRequests().toString(), ContestBackend.getRequests().get(ContestBackend.getRequests().size() - 2).startsWith("KoboldeFoundAll"));
		// After the sync each challenge holds exactly one found id. This is what gives "1 von 6"
		// and level 1 for challenge 1 further down.
		assertEquals(Arrays.asList("47.28591,11.39774"), found(1));
		assertEquals(Arrays.asList("47.26859,11.39331"), found(2));
		ListView list = timeline.findViewById(R.id.timelineEventsList);
		int row = 0;
		// The loop has no end check of its own, so the test relies on a levels row being present
		// in the list.
		while (!"poi_collection_levels".equals(((TimelineEvent) list.getAdapter().getItem(row)).getType())) {
			row++;
		}
		assertEquals("1 von 6 gefunden | Level 1", text(list.getAdapter().getView(row, null, list), R.id.poiCollectionLevelsTopText));
		// Clicking the row starts the Passathon screen, which openStartedActivity builds from the
		// recorded intent.
		list.performItemClick(null, row, row);
		PassathonActivity passathon = openStartedActivity(timeline, PassathonActivity.class);
		assertEquals("1 von 6 gefunden | Level 1", text(passathon.findViewById(android.R.id.content), R.id.poiCollectionLevelsTopText));
		ListView routes = passathon.findViewById(R.id.poiCollectionRoutesList);
		routes.getAdapter().getView(0, null, routes).findViewById(R.id.poiCollectionRoutesListEntryMapPart).performClick();
		Map<String, BitmapDescriptor> pins = pins(mapOf(latestDialogTitled("Mittelgebirge")));
		// With one POI found, Hungerburg's pin differs from Igls's, while the two unfound ones,
		// Mutters and Igls, still share an icon.
		assertNotEquals(pins.get("Hungerburg"), pins.get("Igls"));
		assertEquals(pins.get("Mutters"), pins.get("Igls"));
		latestDialogTitled("Mittelgebirge").dismiss();

		CollectingFunActivity collectingFun = openFromDrawer(passathon, "Energie-Sammelspaß", CollectingFunActivity.class);
		View screen = collectingFun.findViewById(android.R.id.content);
		assertEquals("Energie-Sammelspaß", text(screen, R.id.poiCollectionHeadline));
		// Energie-Sammelspaß has no sub headline. Its level line counts against 4 POIs, and its
		// single find still gives level 0.
		assertEquals(View.GONE, screen.findViewById(R.id.poiCollectionSubHeadline).getVisibility());
		assertEquals("1 von 4 gefunden | Level 0", text(screen, R.id.poiCollectionLevelsTopText));
		routes = collectingFun.findViewById(R.id.poiCollectionRoutesList);
		routes.getAdapter().getView(0, null, routes).findViewById(R.id.poiCollectionRoutesListEntryInfoPart).performClick();
		ListView pois = latestDialogTitled("Innenstadt").findViewById(R.id.poiListDialogList);
		// Savings are shown only for POIs that have a value: the first entry shows one and the
		// second hides the field.
		assertEquals("Energiekostenersparnis: 120 €/Jahr", text(pois.getAdapter().getView(0, null, pois), R.id.poiCollectionPoiListEntrySavings));
		assertEquals(View.GONE, pois.getAdapter().getView(1, null, pois).findViewById(R.id.poiCollectionPoiListEntrySavings).getVisibility());
	}

	@Test
	public void aFixAtAPOIWhileTrackingIsNotifiedCountedAndSavedAfterTheRide() {
		// Permission and GPS are set before the record screen starts tracking.
		Activity overview = loginAs("ben", "ben2026");
		allowLocation(true);
		RecordActivity record = openFromDrawer(overview, "Kilometer eintragen", RecordActivity.class);
		record.findViewById(R.id.trackingButton).performClick();
		// Child 1 of the container must be the Energie-Sammelspaß block. Tapping it lists that
		// challenge's routes in a dialog.
		View block = ((ViewGroup) record.findViewById(R.id.gpsTrackingPoiChallengesContainer)).getChildAt(1);
		block.performClick();
		ListView routes = latestDialogTitled("Energie-Sammelspaß").findViewById(R.id.poiListDialogList);
		assertEquals("Innenstadt", ((POIRoute) routes.getAdapter().getItem(0)).getName());
		latestDialogTitled("Energie-Sammelspaß").dismiss();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric does not start services on its own. The built service's binder is registered
		// for bindService, and after the toggle the start intent the activity sent is handed to
		// onStartCommand by hand.
		ServiceController<GpsTrackingService> service = Robolectric.buildService(GpsTrackingService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsTrackingService.class), service.get().onBind(null));
		record.findViewById(R.id.toggleTrackingButton).performClick();
		service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

		// The first fix is 0.00086° of latitude south of the POI, about 96 m at roughly 111 km per
		// degree, so nothing is found. The second fix lies exactly on the POI.
		fix(47.26900, 11.39770);
		// Runs the main looper's posted work through 30 simulated seconds between the two fixes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		fix(47.26986, 11.39770);
		// The block's counter updates after the find. Until the ride ends, the find stays in the
		// unsaved list.
		waitUntil("counter", () -> "1".equals(text(block, R.id.gpsTrackingPoiChallengeBlockFoundCount)));
		assertEquals(Arrays.asList(HOFGARTEN), unsaved(2));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Constants.POI_COLLECTED_NOTIFICATION_ID);
		assertEquals("Energiespartipp gefunden!", notification.extras.getString(Notification.EXTRA_TITLE));

		// Stopping tracking shows the summary dialog and saves the unsaved find. The saved request
		// carries the id under Kobold_id.
		record.findViewById(R.id.toggleTrackingButton).performClick();
		latestDialogTitled("Energiespartipps gesammelt");
		waitUntil("saved", () -> unsaved(2).isEmpty());
		assertTrue(ContestBackend.getRequests().toString(), ContestBackend.getRequests().toString().contains("\"Kobold_id\":[\"" + HOFGARTEN + "\"]"));

		// tapping the notification opens the challenge's screen through the timeline
		TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		// The notification's saved intent opens the timeline, and the timeline then starts the
		// challenge screen.
		CollectingFunActivity collectingFun = openStartedActivity(timeline, CollectingFunActivity.class);
		assertEquals("1 von 4 gefunden | Level 0", text(collectingFun.findViewById(android.R.id.content), R.id.poiCollectionLevelsTopText));
	}

	@Test
	public void aFixAtAPOIOnTheChallengeScreenFindsAndSavesIt() {
		Activity overview = loginAs("anna", "anna2026");
		allowLocation(true);
		PassathonActivity passathon = openFromDrawer(overview, "Passathon Tirol", PassathonActivity.class);
		// This fix is 0.00054° of latitude from the POI, about 60 m. The first search ends without
		// a find and shows the restart button.
		fix(47.23106, 11.41030);
		waitUntil("search done", () -> passathon.findViewById(R.id.poiCollectionLevelsGpsSearchRestartBtn).getVisibility() == View.VISIBLE);
		assertEquals(0, found(1).size());
		passathon.findViewById(R.id.poiCollectionLevelsGpsSearchRestartBtn).performClick();
		// The list is copied because the shadow's list changes as listeners come and go. Exactly
		// one entry means the restart started one search.
		List<LocationListener> restartedSearch = new ArrayList<>(shadowOf(locationManager()).getLocationUpdateListeners());
		assertEquals(1, restartedSearch.size());
		// the open map dialog takes the search over, to restyle the pins of new finds
		ListView routes = passathon.findViewById(R.id.poiCollectionRoutesList);
		routes.getAdapter().getView(0, null, routes).findViewById(R.id.poiCollectionRoutesListEntryMapPart).performClick();
		GoogleMap map = mapOf(latestDialogTitled("Mittelgebirge"));
		// The takeover shows up as a single listener that is not the one the restart registered.
		waitUntil("map search", () -> shadowOf(locationManager()).getLocationUpdateListeners().size() == 1
				&& !restartedSearch.containsAll(shadowOf(locationManager()).getLocationUpdateListeners()));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The media info provider lets every shadow player prepare any source. The create listener
		// collects the shadows so the test can see which sound was started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// This fix is 0.00008° of latitude from the POI, about 9 m, which is close enough to count
		// as a find.
		fix(47.23060, 11.41030);
		waitUntil("found", () -> found(1).contains(IGLS));
		assertEquals(R.raw.poi_found, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		AlertDialog dialog = latestDialogTitled("Pass gefunden!");
		// The found dialog shows the running total and the level just reached; one find reaches
		// level 1.
		assertEquals("Pässe gesammelt: 1\n\nGratulation, du hast Level 1 erreicht!", text(dialog.getWindow().getDecorView(), R.id.poiFoundDialogText));
		// The open map restyles the new find's pin, so Igls no longer matches the unfound Mutters.
		assertNotEquals(pins(map).get("Mutters"), pins(map).get("Igls"));
		// The neutral button opens the POI's detail page with /found appended to the path.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/" + IGLS + "/Igls/found"));
		waitUntil("saved", () -> unsaved(1).isEmpty());
		// The last request must contain the saved id. The level block on the screen refreshes
		// after that.
		assertTrue(ContestBackend.getRequests().toString(), ContestBackend.getRequests().get(ContestBackend.getRequests().size() - 1).contains(IGLS));
		waitUntil("level block", () -> text(passathon.findViewById(android.R.id.content), R.id.poiCollectionLevelsTopText).startsWith("1 von 6"));

		// leaving the app stores the state; a restarted process reads it back
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(passathon);
		// With the holder cleared, found(1) below can only see the find if the rebuilt activity
		// loaded the state stored on pause.
		StateHolder.setState(null);
		PassathonActivity restarted = Robolectric.buildActivity(PassathonActivity.class, passathon.getIntent()).setup().get();
		assertEquals(Arrays.asList(IGLS), found(1));
		assertEquals("1 von 6 gefunden | Level 1", text(restarted.findViewById(android.R.id.content), R.id.poiCollectionLevelsTopText));
	}

	@Test
	public void withoutPermissionOrGpsTheScreenAsksAndDoesNotSearchAndOfflineFindsAreSavedLater() {
		Activity overview = loginAs("anna", "anna2026");
		PassathonActivity passathon = openFromDrawer(overview, "Passathon Tirol", PassathonActivity.class);
		// Without the permission the screen first requests it, which Robolectric records as an
		// activity started for result with the request code.
		assertEquals(Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, shadowOf(passathon).getNextStartedActivityForResult().requestCode);
		allowLocation(false);
		// The grant arrives while GPS is off, so the screen shows the GPS dialog instead of
		// searching. The dialog's positive button opens the location settings.
		passathon.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		press(latestDialogTitled("GPS ist ausgeschaltet"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(passathon).getNextStartedActivityForResult().intent.getAction());

		CollectingFunActivity collectingFun = openFromDrawer(passathon, "Energie-Sammelspaß", CollectingFunActivity.class);
		// The GPS dialog from the previous screen is still showing and the new screen has
		// registered no listener. Star 3 is hidden on this challenge's level block.
		assertTrue(latestDialogTitled("GPS ist ausgeschaltet").isShowing());
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		assertEquals(View.GONE, collectingFun.findViewById(R.id.poiCollectionLevelsStar3).getVisibility());

		// found while offline: kept as unsaved until the timeline is opened online
		allowLocation(true);
		ConnectivityManager connectivity = (ConnectivityManager) collectingFun.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the device look offline, and the old info is kept so it can
		// be restored. The find is stored, but no KoboldeNewFound request goes out.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		collectingFun.findViewById(R.id.poiCollectionLevelsGpsSearchRestartBtn).performClick();
		fix(47.26986, 11.39770);
		waitUntil("found", () -> found(2).contains(HOFGARTEN));
		assertEquals(Arrays.asList(HOFGARTEN), unsaved(2));
		assertFalse(ContestBackend.getRequests().toString().contains("KoboldeNewFound"));
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// an empty answer is a failed save: the find stays unsaved for the next try
		ContestBackend.answerEmptyOnce("/dashboard/api/KoboldeNewFound");
		// The first timeline opening meets the empty answer, shown by the backendCallFailed toast,
		// and the id stays unsaved.
		openFromDrawer(collectingFun, "Timeline", TimelineActivity.class);
		waitUntil("failed save", () -> collectingFun.getString(R.string.backendCallFailed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(HOFGARTEN), unsaved(2));
		// The second opening saves the find, which empties the unsaved list and sends the id under
		// Kobold_id.
		openFromDrawer(collectingFun, "Timeline", TimelineActivity.class);
		waitUntil("saved", () -> unsaved(2).isEmpty());
		assertTrue(ContestBackend.getRequests().toString().contains("\"Kobold_id\":[\"" + HOFGARTEN + "\"]"));
	}

	@Test
	public void grantedWithGpsOffTheScreensSearchOnceGpsIsSwitchedOn() {
		Activity overview = loginAs("anna", "anna2026");
		searchesOnceGpsIsSwitchedOn(overview, "Passathon Tirol", PassathonActivity.class);
		searchesOnceGpsIsSwitchedOn(overview, "Timeline", TimelineActivity.class);
	}

	private static void searchesOnceGpsIsSwitchedOn(Activity overview, String entry, Class<? extends Activity> type) {
		// Denying the permission before each screen makes that screen ask again, so the same steps
		// run for both entries.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		clickDrawerEntry(overview, entry);
		// A controller rather than just the activity, so the test can drive pause, resume, stop
		// and destroy itself.
		ActivityController<? extends Activity> screen = startedActivityController(overview, type);
		allowLocation(false);
		// The result arrives with GPS off, so the dialog shows and no listener is registered yet.
		screen.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		latestDialogTitled("GPS ist ausgeschaltet");
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		// back from the settings with GPS on, the screen searches; leaving it ends the search
		allowLocation(true);
		// Pause followed by resume stands for the return from the settings. The entry name serves
		// as the assert message to tell which screen failed.
		screen.pause().resume();
		assertFalse(entry, shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		screen.pause().stop().destroy();
		waitUntil("search ended", () -> shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void levelsDistancesAndTheFoundStoreFollowTheRules() {
		// The levels {1, 3, 5} act as find counts, and the level is how many of them the count has
		// reached. For example, 4 finds reach 1 and 3 but not 5, giving level 2, and 6 finds stay
		// at the maximum of 3.
		POIChallenge passathon = new POIChallenge();
		passathon.setId(1);
		passathon.setLevels(new int[] {1, 3, 5});
		State state = new State();
		state.poiChallengesConfig = new POIChallenge[] {passathon};
		state.username = "anna";
		StateHolder.setState(state);
		int[] levels = new int[7];
		for (int found = 0; found < levels.length; found++) {
			levels[found] = Utilities.getPOICollectionLevel(POIType.LIGHTHOUSE, 1, found);
		}
		assertArrayEquals(new int[] {0, 1, 1, 2, 2, 3, 3}, levels);
		assertEquals(3, Utilities.getPOICollectionMaxLevel(POIType.LIGHTHOUSE, 1));
		// Challenge 2 has no configuration in this state, so any count gives level 0.
		assertEquals(0, Utilities.getPOICollectionLevel(POIType.LIGHTHOUSE, 2, 5));

		// The points differ only in latitude. 0.00044° is about 48.9 m and 0.00046° about 51.1 m
		// at roughly 111.2 km per degree, so only the first lies within the 50 m radius.
		Location here = location(47.23052, 11.41030);
		Location in49m = location(47.23096, 11.41030);
		Location in51m = location(47.23098, 11.41030);
		assertEquals(Arrays.asList(in49m), Utilities.getNearbyPOILocations(here, new Location[] {in49m, in51m}, 50));
		assertEquals(IGLS, Utilities.location2Id(here));

		// Changing the returned list leaves the store untouched; only putFoundPOIIds writes to it.
		List<String> ids = found(1);
		ids.add(IGLS);
		assertTrue(found(1).isEmpty());
		Utilities.putFoundPOIIds(1, state, ids);
		assertEquals(Arrays.asList(IGLS), found(1));
		// Finds are kept per challenge and per username. Challenge 2 and the other user see none,
		// and a find stored this way is not in the unsaved list.
		assertTrue(found(2).isEmpty());
		assertTrue(unsaved(1).isEmpty());
		state.username = "ben";
		assertTrue(found(1).isEmpty());
	}
}
