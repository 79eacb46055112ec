/*
 * Robolectric tests for the rides-to-work feature, checking the timeline's yes/no question, the
 * RZA screen's rows and the date rules in Utilities. Saves are checked by searching the backend's
 * recorded "saveRZA" requests for a date string and an amount. Dates are built relative to today,
 * so the tests do not depend on when they run. The global State in StateHolder is shared by the
 * app and the tests. That is why outsideTheRzaDates edits it after login but before the timeline
 * opens, and the date-rule test installs a fresh State without logging in.
 */
package com.welsalia.fahrradwettbewerb.library;

import static com.welsalia.fahrradwettbewerb.library.TimelineTest.openTimeline;
import static com.welsalia.fahrradwettbewerb.library.TimelineTest.row;
import static com.welsalia.fahrradwettbewerb.library.TimelineTest.tap;
import static com.welsalia.fahrradwettbewerb.library.util.Utilities.userParticipatesInRzaAndModificationIsAllowedForDate;
import static com.welsalia.fahrradwettbewerb.library.util.Utilities.userParticipatesInRzaAndRecordingIsAllowedForDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welsalia.fahrradwettbewerb.library.backend.RzaEntry;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Rides to work (J18, simple mode): the timeline's question, the RZA screen and the date rules. */
public class RzaTest extends AppTestSupport {

	/**
	 * The drawer entry's title. It is used to open the RZA screen and to check that the entry is
	 * absent outside the period.
	 */
	static final String RZA = "Radl zur Arbeit";

	/** The day n days from today, at 23:59. */
	static Date day(int n) {
		// Starts from now and shifts by n calendar days (negative n goes back). The hour and
		// minute are then pinned, so day(-1) is yesterday at 23:59 whatever time the test runs;
		// seconds and milliseconds keep their current values.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, n);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		return c.getTime();
	}

	/**
	 * Two-digit day and month and a four-digit year, separated by dots. This is the form the tests
	 * put in the State's RZA dates and look for in saveRZA requests.
	 */
	static String date(int n) {
		return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(day(n));
	}

	static boolean saved(String date, int amount) {
		// Matches plain JSON fragments in one request: the quoted "date" value and the unquoted
		// "rza_amount". The tests use 1 for a yes and 0 for a no.
		return requests("saveRZA").stream().anyMatch(r -> r.contains("\"date\":\"" + date + "\"") && r.contains("\"rza_amount\":" + amount));
	}

	/** The opacity the RZA screen gives a view (it dims with fixed alpha animations). */
	static float alpha(View view) {
		// Samples the view's current animation at the animation clock's present time and reads the
		// resulting alpha. The view must already carry an animation, because getAnimation returns
		// null otherwise.
		Transformation t = new Transformation();
		view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		return t.getAlpha();
	}

	@Test
	public void theTimelineAsksAboutTodayAndSavesTheAnswer() {
		TimelineActivity timeline = openTimeline(loginAs("anna", "anna2026"));
		visibleView(timeline, R.id.rzaSingleEntryDidYouRideToWorkTodayTextSimple);
		visibleView(timeline, R.id.rzaSingleEntryStringYes).performClick();
		// The save runs asynchronously, so the test waits for the confirmation text before
		// checking the toast and the request.
		waitUntil("saved", () -> timeline.findViewById(R.id.rzaSingleEntrySaveConfirmationTextSimple).getVisibility() == View.VISIBLE);
		assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast());
		assertTrue(saved(date(0), 1));
		// Once answered, both the question and its input row are hidden.
		assertEquals(View.GONE, timeline.findViewById(R.id.rzaSingleEntryDidYouRideToWorkTodayTextSimple).getVisibility());
		assertEquals(View.GONE, timeline.findViewById(R.id.rzaSingleEntryInputRowSimple).getVisibility());
		// After answering, the single-entry view still leads to the full RZA screen.
		timeline.findViewById(R.id.rzaSingleInput).performClick();
		openStartedActivity(timeline, RzaActivity.class);
	}

	@Test
	public void theRzaScreenListsTheLastWorkdaysAndRecordsAnAnswer() {
		RzaActivity rza = openFromDrawer(loginAs("anna", "anna2026"), RZA, RzaActivity.class);
		visibleView(rza, R.id.rzaTableHeaderYesNo);
		LinearLayout rows = rza.findViewById(R.id.rzaEntriesListContainer);
		// Rows are added asynchronously; the container must be visible and non-empty before
		// counting.
		waitUntil("RZA entries", () -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() > 0);
		// Row i is expected to show entries[i] from the State, and ten rows are listed.
		RzaEntry[] entries = StateHolder.getState().rzaEntries;
		assertEquals(10, rows.getChildCount());
		for (int i = 0; i < entries.length; i++) {
			// Answered rows show the chosen image at full opacity and the other dimmed to 0.2,
			// within 0.01. Rows with a null amount are unanswered and skipped.
			if (entries[i].getRza_amount() != null) {
				boolean yes = entries[i].getRza_amount() == 1;
				assertEquals(yes ? 1f : 0.2f, alpha(rows.getChildAt(i).findViewById(R.id.rzaEntryImgYes)), 0.01);
				assertEquals(yes ? 0.2f : 1f, alpha(rows.getChildAt(i).findViewById(R.id.rzaEntryImgNo)), 0.01);
			}
		}
		// The last row holds the oldest day, which the test data leaves unanswered.
		View oldest = rows.getChildAt(9);
		assertNull(entries[9].getRza_amount());
		oldest.findViewById(R.id.rzaEntryImgNo).performClick();
		waitUntil("saved", () -> "Gespeichert".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(saved(entries[9].getDatum(), 0));
		// After the save, the No image of that row is fully opaque.
		assertEquals(1f, alpha(oldest.findViewById(R.id.rzaEntryImgNo)), 0.01);
	}

	@Test
	public void outsideTheRzaDatesNothingOffersAnEntry() {
		Activity overview = loginAs("anna", "anna2026");
		// as the login leaves it once the RZA period and its editing time ended yesterday
		State state = StateHolder.getState();
		// Both dates set to yesterday put today after the period and after its editing time.
		state.rzaEndDate = date(-1);
		state.rzaModificationPossibleUntilDate = date(-1);
		TimelineActivity timeline = openTimeline(overview);
		// The single-entry view, the drawer entry and the rza event's arrow are all hidden, and
		// tapping the event starts no screen.
		assertEquals(View.GONE, timeline.findViewById(R.id.rzaSingleEntrySimple).getVisibility());
		assertFalse(drawerTitles(timeline).contains(RZA));
		ListView list = timeline.findViewById(R.id.timelineEventsList);
		assertEquals(View.INVISIBLE, row(list, "rza").findViewById(R.id.timelineEventsListEntryLinkArrow).getVisibility());
		assertNull(tap(timeline, list, "rza"));
	}

	@Test
	public void recordingRunsFromStartToEndAndEditingUntilEditableUntil() {
		// No login is needed: the Utilities rules read only the State installed here.
		State state = new State();
		StateHolder.setState(state);
		state.participatesInRZA = true;
		// The recording period is today only, and editing runs until the day after tomorrow.
		state.rzaStartDate = date(0);
		state.rzaEndDate = date(0);
		state.rzaModificationPossibleUntilDate = date(2);
		// Recording holds only between start and end: today yes, yesterday and tomorrow no.
		assertTrue(userParticipatesInRzaAndRecordingIsAllowedForDate(day(0)));
		assertFalse(userParticipatesInRzaAndRecordingIsAllowedForDate(day(-1)));
		assertFalse(userParticipatesInRzaAndRecordingIsAllowedForDate(day(1)));
		// Editing reaches day(2) but not day(3), and it does not reach back before the start.
		assertTrue(userParticipatesInRzaAndModificationIsAllowedForDate(day(2)));
		assertFalse(userParticipatesInRzaAndModificationIsAllowedForDate(day(3)));
		assertFalse(userParticipatesInRzaAndModificationIsAllowedForDate(day(-1)));
		// without an editable-until date, editing ends with the period
		state.rzaModificationPossibleUntilDate = null;
		assertTrue(userParticipatesInRzaAndModificationIsAllowedForDate(day(0)));
		assertFalse(userParticipatesInRzaAndModificationIsAllowedForDate(day(1)));
		// With participation off, neither rule holds even for a day inside the period.
		state.participatesInRZA = false;
		assertFalse(userParticipatesInRzaAndRecordingIsAllowedForDate(day(0)));
		assertFalse(userParticipatesInRzaAndModificationIsAllowedForDate(day(0)));
	}

	@Test
	public void anAnswerForAnEarlierDayLeavesTodaysQuestionOpen() {
		TimelineActivity timeline = openTimeline(loginAs("anna", "anna2026"));
		// The RZA screen is opened from the timeline, so going back returns to a timeline.
		RzaActivity rza = openFromDrawer(timeline, RZA, RzaActivity.class);
		LinearLayout rows = rza.findViewById(R.id.rzaEntriesListContainer);
		waitUntil("RZA entries", () -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() > 0);
		// Answers the oldest day, not today.
		rows.getChildAt(9).findViewById(R.id.rzaEntryImgYes).performClick();
		waitUntil("saved", () -> "Gespeichert".equals(ShadowToast.getTextOfLatestToast()));
		rza.onBackPressed();
		TimelineActivity back = openStartedActivity(rza, TimelineActivity.class);
		// Today's question is still shown, because the earlier answer was for another date.
		visibleView(back, R.id.rzaSingleEntryDidYouRideToWorkTodayTextSimple);
		// answered on the timeline again, today's question goes away
		visibleView(back, R.id.rzaSingleEntryStringNo).performClick();
		waitUntil("saved", () -> back.findViewById(R.id.rzaSingleEntrySaveConfirmationTextSimple).getVisibility() == View.VISIBLE);
		assertTrue(saved(date(0), 0));
		assertEquals(View.GONE, back.findViewById(R.id.rzaSingleEntryInputRowSimple).getVisibility());
	}
}
