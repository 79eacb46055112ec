/*
 * Robolectric tests for the timeline's event list. RzaTest reuses the helpers here. openTimeline
 * opens the screen from the drawer and waits for its list, and waitForList spots a new list by
 * comparing adapter identity. types, row and tap find an event by its type string through adapter
 * positions. The tests check how each event type renders, that a pull-to-refresh fetches events
 * again, where a tap on each type leads, and that the local "only distances" filter stays chosen
 * across visits.
 */
package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welsalia.fahrradwettbewerb.library.backend.TimelineEvent;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import contestbackend.ContestBackend;

/** The timeline (J19): its list, filter, pull-to-refresh and what tapping an event does. */
public class TimelineTest extends AppTestSupport {

	/** Opens the timeline from the overview's drawer and waits for its list. */
	static TimelineActivity openTimeline(Activity from) {
		// A null previous adapter lets any adapter count as the first list.
		TimelineActivity timeline = openFromDrawer(from, "Timeline", TimelineActivity.class);
		waitForList(timeline, null);
		// the timeline asks for the location permission (POI search); the user leaves it open
		Intent permissionRequest = shadowOf(timeline).getNextStartedActivity();
		assertTrue(permissionRequest == null || permissionRequest.getComponent() == null);
		return timeline;
	}

	/** Waits until the timeline shows a list other than the one given. */
	static ListView waitForList(TimelineActivity timeline, Object previousAdapter) {
		ListView list = timeline.findViewById(R.id.timelineEventsList);
		// A list counts as new only when the adapter object differs from the one given and the
		// container is visible.
		waitUntil("timeline events", () -> list.getAdapter() != null && list.getAdapter() != previousAdapter
				&& timeline.findViewById(R.id.timelineEventsListContainer).getVisibility() == View.VISIBLE);
		return list;
	}

	static List<String> types(ListView list) {
		List<String> types = new ArrayList<>();
		// Collects the type of each adapter item, in adapter order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			types.add(((TimelineEvent) list.getAdapter().getItem(i)).getType());
		}
		return types;
	}

	static View row(ListView list, String type) {
		// Takes the first event of that type. The adapter builds a fresh row view instead of using
		// an on-screen child, so rows scrolled out of view work too.
		return list.getAdapter().getView(types(list).indexOf(type), null, list);
	}

	/** Taps the first event of the type and returns the class of the screen it starts (null if none). */
	static String tap(TimelineActivity timeline, ListView list, String type) {
		int position = types(list).indexOf(type);
		// The position doubles as the item id. Idling the main looper runs any work the click
		// posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity consumes the intent, so successive taps do not see each other's
		// screens.
		Intent next = shadowOf(timeline).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void timelineListsTheUsersEventsAndAPullFetchesThemAgain() throws Exception {
		TimelineActivity timeline = openTimeline(loginAs("anna", "anna2026"));
		ListView list = timeline.findViewById(R.id.timelineEventsList);
		// The running total is the first event.
		assertEquals("km_gesamt", types(list).get(0));
		View total = row(list, "km_gesamt");
		assertEquals("165,9 km", text(total, R.id.timelineEventsListEntrySubject));
		// The bar stops at 100 while the text reports the full 152 %.
		assertEquals(100, ((ProgressBar) total.findViewById(R.id.bewegungsbedarfProgressBar)).getProgress());
		assertEquals("Du hast 152 % deines Bewegungsbedarfs gedeckt.", text(total, R.id.bewegungsbedarfText));
		// Passathon: 1 of its 6 passes found, levels [1,3,5] -> level 1 of 3 stars
		View levels = row(list, "poi_collection_levels");
		assertEquals("1 von 6 gefunden | Level 1", text(levels, R.id.poiCollectionLevelsTopText));
		assertEquals(View.VISIBLE, levels.findViewById(R.id.poiCollectionLevelsStar3).getVisibility());
		assertEquals(View.GONE, levels.findViewById(R.id.poiCollectionLevelsStar4).getVisibility());
		View ride = row(list, "km");
		// A ride shows its distance with a leading plus, and its two text lines are joined by a
		// newline.
		assertEquals("+ 12,5 km", text(ride, R.id.timelineEventsListEntrySubject));
		assertEquals("Stadtrad\nZur Arbeit", text(ride, R.id.timelineEventsListEntryText));
		View goal = row(list, "goal");
		assertEquals("500 km im Wettbewerb", text(goal, R.id.timelineEventsListEntrySubject));
		// On failure the message is the actual text.
		assertTrue(text(goal, R.id.timelineEventsListEntryGoalDetails), text(goal, R.id.timelineEventsListEntryGoalDetails).endsWith("Aktueller Stand: 166km (33,18%)"));
		ImageView icon = row(list, "poi_found").findViewById(R.id.timelineEventsListEntryIcon);
		// The icon is fetched asynchronously; the test waits until a bitmap is set.
		waitUntil("event icon", () -> icon.getDrawable() instanceof BitmapDrawable);

		// pull the list down
		int requests = ContestBackend.getRequests().size();
		Object shown = list.getAdapter();
		SwipeRefreshLayout swipe = timeline.findViewById(R.id.swiperefresh);
		// A synthetic drag: down at y 10, twenty moves in 30-pixel steps to 600, then up, all at
		// one timestamp.
		long t = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 600; y += 30) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue(swipe.isRefreshing());
		// Robolectric draws no frames: end the spinner's animation as the next frame would
		Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
		animationEnd.setAccessible(true);
		// The spinner is whichever of the two children is not the list.
		animationEnd.invoke(swipe.getChildAt(swipe.getChildAt(0) == list ? 1 : 0));
		waitForList(timeline, shown);
		// Only requests made after the pull are searched for a new timeline fetch.
		assertTrue(ContestBackend.getRequests().subList(requests, ContestBackend.getRequests().size()).stream()
				.anyMatch(r -> r.startsWith("getTimelineEvents ")));
	}

	@Test
	public void tappingAnEventDoesWhatItsTypeDoes() {
		TimelineActivity timeline = openTimeline(loginAs("anna", "anna2026"));
		ListView list = timeline.findViewById(R.id.timelineEventsList);
		// A ride starts no screen; instead it opens the edit dialog with its distance in the
		// field.
		assertNull(tap(timeline, list, "km"));
		AlertDialog edit = latestAlertDialog("Eintrag bearbeiten");
		assertEquals("12,5", text(edit.findViewById(R.id.updateEntryEditDistanceOrReadingField)));
		edit.dismiss();
		// A found point opens a web-view dialog whose URL includes the user's token.
		assertNull(tap(timeline, list, "poi_found"));
		Dialog page = ShadowDialog.getLatestDialog();
		assertEquals("Energiespartipp", text(page.findViewById(R.id.webViewDialogTitle)));
		assertEquals("https://cycling-contest.example/web/poi/2?t=" + StateHolder.getState().userApiToken,
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		// The remaining types each start a screen, identified by class name.
		assertEquals(GoalsActivity.class.getName(), tap(timeline, list, "goal"));
		assertEquals(RankingsActivity.class.getName(), tap(timeline, list, "friend"));
		assertEquals(RzaActivity.class.getName(), tap(timeline, list, "rza"));
		assertEquals(MyAccountActivity.class.getName(), tap(timeline, list, "km_gesamt"));
		assertEquals(PassathonActivity.class.getName(), tap(timeline, list, "poi_collection_levels"));
	}

	@Test
	public void onlyDistancesKeepsRidesRzaFindsAndTheTotalAndStaysChosen() {
		TimelineActivity timeline = openTimeline(loginAs("anna", "anna2026"));
		int requests = ContestBackend.getRequests().size();
		timeline.findViewById(R.id.timelineFilterOnlyDistancesButton).performClick();
		// The filter keeps exactly these four types.
		Set<String> distances = new HashSet<>(Arrays.asList("km_gesamt", "km", "rza", "poi_found"));
		assertEquals(distances, new HashSet<>(types(timeline.findViewById(R.id.timelineEventsList))));
		// narrowed on the phone, nothing fetched
		assertEquals(requests, ContestBackend.getRequests().size());

		// Leaving through the drawer and opening the timeline again shows the choice outlasting
		// the activity: the button is still selected and the list is still narrowed.
		Activity overview = openFromDrawer(timeline, "Mein Konto", MyAccountActivity.class);
		TimelineActivity again = openTimeline(overview);
		assertTrue(again.findViewById(R.id.timelineFilterOnlyDistancesButton).isSelected());
		assertEquals(distances, new HashSet<>(types(again.findViewById(R.id.timelineEventsList))));
		// Choosing all events brings back the types the filter had removed.
		again.findViewById(R.id.timelineFilterAllEventsButton).performClick();
		assertTrue(types(again.findViewById(R.id.timelineEventsList)).containsAll(Arrays.asList("goal", "friend", "poi_collection_levels")));
	}
}
