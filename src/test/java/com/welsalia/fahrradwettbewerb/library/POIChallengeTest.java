package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.welsalia.fahrradwettbewerb.library.backend.TimelineEvent;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.List;

import contestbackend.ContestBackend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class POIChallengeTest extends AppTestSupport {

	/** Clicks the drawer entry with that title and opens the screen it starts. */
	private static <T extends Activity> T openFromDrawer(Activity from, String title, Class<T> expected) {
		ListView drawer = from.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (title.equals(((DrawerMenuEntry) drawer.getAdapter().getItem(i)).getTitle())) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
				return openStartedActivity(from, expected);
			}
		}
		throw new AssertionError("no drawer entry " + title);
	}

	@Test
	public void loginLoadsTheChallengesAndTheDrawerOpensPassathonWithRoutesPOIsAndMap() {
		Activity overview = loginAs("anna", "anna2026");
		ListView drawer = overview.findViewById(R.id.left_drawer);
		DrawerMenuEntry passathonEntry = (DrawerMenuEntry) drawer.getAdapter().getItem(3);
		assertEquals("Passathon Tirol", passathonEntry.getTitle());
		assertTrue(passathonEntry.getImageFile().length() > 0);
		assertEquals(6, StateHolder.getState().allValidPOIIDsPerChallenge.get(1).size());

		PassathonActivity passathon = openFromDrawer(overview, "Passathon Tirol", PassathonActivity.class);
		View screen = passathon.findViewById(android.R.id.content);
		assertEquals("Passathon Tirol", text(screen, R.id.poiCollectionHeadline));
		assertEquals("0 von 6 gefunden | Level 0", text(screen, R.id.poiCollectionLevelsTopText));
		passathon.findViewById(R.id.poiCollectionWebsiteLinkButton).performClick();
		assertEquals("https://challenge-site.example", shadowOf(passathon).getNextStartedActivity().getDataString());

		ListView routes = passathon.findViewById(R.id.poiCollectionRoutesList);
		assertEquals(2, routes.getAdapter().getCount());
		View route = routes.getAdapter().getView(0, null, routes);
		assertEquals("Mittelgebirge", text(route, R.id.poiCollectionRoutesListEntryName));
		assertEquals(View.VISIBLE, route.findViewById(R.id.poiCollectionRoutesListEntryDistance).getVisibility());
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
		assertEquals(2, map.getLayers().size());
		assertEquals(3, pins(map).size());
		assertEquals(1, new HashSet<>(pins(map).values()).size());
	}

	private static final String IGLS = "47.23052,11.41030";

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static void allowLocation(boolean gpsOn) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
	}

	/** A GPS fix with 5 m accuracy, as the receiver gets it. */
	private static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setSpeed(4);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		shadowOf(locationManager()).simulateGnssStatusFirstFix(1000);
	}

	private static List<String> found(int challengeId) {
		return Utilities.getFoundPOIIds(null, challengeId, StateHolder.getState(), null, null);
	}

	private static List<String> unsaved(int challengeId) {
		return Utilities.getUnsavedFoundPOIIds(null, challengeId, StateHolder.getState(), null, null);
	}

	private static Dialog latestDialogTitled(String title) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return dialog;
			}
		}
		throw new AssertionError("no dialog " + title);
	}

	private static GoogleMap mapOf(Dialog dialog) {
		GoogleMap[] map = new GoogleMap[1];
		((MapView) dialog.findViewById(R.id.poiMapDialogMap)).getMapAsync(m -> map[0] = m);
		waitUntil("map", () -> map[0] != null && map[0].getLayers().size() > 0);
		return map[0];
	}

	/** The point features' names and their pin icons. */
	private static Map<String, BitmapDescriptor> pins(GoogleMap map) {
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

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void timelineSyncsFoundPOIsAndItsLevelRowOpensPassathon() {
		Activity overview = loginAs("anna", "anna2026");
		TimelineActivity timeline = openFromDrawer(overview, "Timeline", TimelineActivity.class);
		waitUntil("timeline", () -> StateHolder.getState().timelineEvents != null);
		assertTrue(ContestBackend.getRequests().toString(), ContestBackend.getRequests().get(ContestBackend.getRequests().size() - 2).startsWith("KoboldeFoundAll"));
		assertEquals(Arrays.asList("47.28591,11.39774"), found(1));
		assertEquals(Arrays.asList("47.26859,11.39331"), found(2));
		ListView list = timeline.findViewById(R.id.timelineEventsList);
		int row = 0;
		while (!"poi_collection_levels".equals(((TimelineEvent) list.getAdapter().getItem(row)).getType())) {
			row++;
		}
		assertEquals("1 von 6 gefunden | Level 1", text(list.getAdapter().getView(row, null, list), R.id.poiCollectionLevelsTopText));
		list.performItemClick(null, row, row);
		PassathonActivity passathon = openStartedActivity(timeline, PassathonActivity.class);
		assertEquals("1 von 6 gefunden | Level 1", text(passathon.findViewById(android.R.id.content), R.id.poiCollectionLevelsTopText));
	}

	@Test
	public void aFixAtAPOIOnTheChallengeScreenFindsAndSavesIt() {
		Activity overview = loginAs("anna", "anna2026");
		allowLocation(true);
		PassathonActivity passathon = openFromDrawer(overview, "Passathon Tirol", PassathonActivity.class);
		fix(47.23052, 11.41250);
		waitUntil("search done", () -> passathon.findViewById(R.id.poiCollectionLevelsGpsSearchRestartBtn).getVisibility() == View.VISIBLE);
		assertEquals(0, found(1).size());
		passathon.findViewById(R.id.poiCollectionLevelsGpsSearchRestartBtn).performClick();
		fix(47.23060, 11.41030);
		waitUntil("found", () -> found(1).contains(IGLS));
		Dialog dialog = latestDialogTitled("Pass gefunden!");
		assertEquals("Pässe gesammelt: 1\n\nGratulation, du hast Level 1 erreicht!", text(dialog.getWindow().getDecorView(), R.id.poiFoundDialogText));
		waitUntil("saved", () -> unsaved(1).isEmpty());
		assertTrue(ContestBackend.getRequests().toString(), ContestBackend.getRequests().get(ContestBackend.getRequests().size() - 1).contains(IGLS));
		waitUntil("level block", () -> text(passathon.findViewById(android.R.id.content), R.id.poiCollectionLevelsTopText).startsWith("1 von 6"));
	}
}
