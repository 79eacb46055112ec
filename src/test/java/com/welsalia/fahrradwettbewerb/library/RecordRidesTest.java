/*
 * Covers entering rides on the record screen and changing them from the timeline. This includes
 * distances typed by hand, odometer readings turned into kilometres, odometer changes, edits and
 * deletions, the bike list, the action bar's quick entry and the input checks. Each test logs in
 * as a fixture user, acts on the screens and reads the JSON sent to the test backend through
 * requests(name). It then checks timeline rows and the account total. The static helpers pick
 * dates and bikes, type into fields and locate timeline rows by event type, and some of them first
 * wait for the timeline's events to load.
 */
package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.welsalia.fahrradwettbewerb.library.backend.TimelineEvent;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class RecordRidesTest extends AppTestSupport {

	@Test
	public void kmEnteredByHandAreStoredAndShownInTimelineAndOverview() {
		// The leading space and decimal comma of " 12,5" are accepted and the value goes out as
		// 12.5. The date is yesterday, in the dd.MM.yyyy form pickDate returns.
		RecordActivity record = openFromDrawer(loginAs("clara", "clara2026"), "Kilometer eintragen", RecordActivity.class);
		assertEquals("Mountainbike", visibleText(record, R.id.selectedBikeName));
		visibleView(record, R.id.enterValuesButton).performClick();
		visibleView(record, R.id.manualInput);
		String yesterday = pickDate((Button) record.findViewById(R.id.datePickerButton), -1);
		type(record, R.id.distanceOrReadingField, " 12,5");
		type(record, R.id.verticalDistanceField, "150");
		type(record, R.id.commentTextfield, "Zum See");
		record.findViewById(R.id.saveButton).performClick();

		// Saving starts the timeline, and the toast confirms the save.
		TimelineActivity timeline = openStartedActivity(record, TimelineActivity.class);
		assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast());
		String sent = requests("record").get(0);
		assertTrue(sent, sent.contains("\"value\":12.5") && sent.contains("\"Hoehenmeter\":150") && sent.contains("\"date\":\"" + yesterday + "\"")
				&& sent.contains("\"userInfo\":\"Zum See\"") && sent.contains("\"submission_type\":\"gefahrene_km\""));
		assertEquals("+ 12,5 km", timelineRowText(timeline, timelinePosition(timeline, "km", 0), R.id.timelineEventsListEntrySubject));
		MyAccountActivity shown = openFromDrawer(timeline, "Mein Konto", MyAccountActivity.class);
		// The account total afterwards is 153,5, so the total before this ride was 141 km (153.5 -
		// 12.5).
		assertEquals("153,5", visibleText(shown, R.id.myAccountKmThisCompetition));
	}

	@Test
	public void aReadingOfAnOdometerBikeIsTurnedIntoKm() {
		RecordActivity record = openFromDrawer(loginAs("anna", "anna2026"), "Kilometer eintragen", RecordActivity.class);
		// Rennrad is recorded by odometer reading, so the field's label reads Zählerstand.
		pickBike(record, "Rennrad");
		visibleView(record, R.id.enterValuesButton).performClick();
		assertEquals("Zählerstand", visibleText(record, R.id.enterDistanceOrReadingLabel));
		type(record, R.id.distanceOrReadingField, "1310");
		record.findViewById(R.id.saveButton).performClick();

		TimelineActivity timeline = openStartedActivity(record, TimelineActivity.class);
		String sent = requests("record").get(0);
		// The reading goes out as the value, with bike id 12 and type Zaehlerstand. The timeline
		// shows the difference to the previous reading, 1310 - 1290 = 20 km, and repeats the
		// reading in the row text.
		assertTrue(sent, sent.contains("\"value\":1310.0") && sent.contains("\"S_Rad\":12") && sent.contains("\"submission_type\":\"Zaehlerstand\""));
		int row = timelinePosition(timeline, "km", 0);
		assertEquals("+ 20 km", timelineRowText(timeline, row, R.id.timelineEventsListEntrySubject));
		assertTrue(timelineRowText(timeline, row, R.id.timelineEventsListEntryText).startsWith("(Zählerstand: 1310 km)"));
	}

	@Test
	public void anOdometerChangeIsRecordedOnTheRecordScreenAndDeletedFromTheTimeline() {
		RecordActivity record = openFromDrawer(loginAs("anna", "anna2026"), "Kilometer eintragen", RecordActivity.class);
		pickBike(record, "Rennrad");
		visibleView(record, R.id.enterValuesButton).performClick();
		visibleView(record, R.id.zaehlerwechselButton).performClick();
		// The change dialog has its own date button; pickDate returns the date that is sent with
		// the change.
		AlertDialog change = latestAlertDialog("Zählerwechsel");
		String yesterday = pickDate((Button) change.findViewById(R.id.datePickerButton), -1);
		((EditText) change.findViewById(R.id.zaehlerwechselValueField)).setText("1300");
		press(change, DialogInterface.BUTTON_POSITIVE);
		waitUntil("saved", () -> "Gespeichert".equals(ShadowToast.getTextOfLatestToast()));
		// The dialog is closed once the save has been confirmed.
		assertFalse(change.isShowing());
		String sent = requests("recordZaehlerwechsel").get(0);
		assertTrue(sent, sent.contains("\"value\":1300.0") && sent.contains("\"S_Rad\":12") && sent.contains("\"date\":\"" + yesterday + "\""));

		// the next reading counts from the new odometer and keeps the date the record screen shows
		String today = visibleText(record, R.id.datePickerButton);
		// Counted from the new odometer, 1320 - 1300 = 20 km.
		type(record, R.id.distanceOrReadingField, "1320");
		record.findViewById(R.id.saveButton).performClick();
		TimelineActivity timeline = openStartedActivity(record, TimelineActivity.class);
		assertTrue(requests("record").get(0), requests("record").get(0).contains("\"date\":\"" + today + "\""));
		assertEquals("+ 20 km", timelineRowText(timeline, timelinePosition(timeline, "km", 0), R.id.timelineEventsListEntrySubject));
		// The change without a ride has a null value, which is how changeOnlyPosition tells it
		// apart from rides.
		int row = changeOnlyPosition(timeline);
		assertEquals("Zählerwechsel: 1300 km", timelineRowText(timeline, row, R.id.timelineEventsListEntrySubject));

		// Deleting the change goes through the edit dialog's change button, then the change
		// dialog's neutral button, then a confirmation.
		clickRow(timeline, row);
		latestAlertDialog("Eintrag bearbeiten").findViewById(R.id.updateEntryZaehlerwechselButton).performClick();
		press(latestAlertDialog("Zählerwechsel"), DialogInterface.BUTTON_NEUTRAL);
		press(latestAlertDialog("Wirklich löschen?"), DialogInterface.BUTTON_POSITIVE);
		waitUntil("deleted", () -> "Gelöscht".equals(ShadowToast.getTextOfLatestToast()));
		sent = requests("recordZaehlerwechsel").get(1);
		// The delete goes out as value -1 with the change's date. Once the timeline reloads
		// without any change, the same reading counts from 1290 again: 1320 - 1290 = 30 km.
		assertTrue(sent, sent.contains("\"value\":-1.0") && sent.contains("\"date\":\"" + yesterday + "\""));
		waitUntil("timeline without the change", () -> StateHolder.getState().timelineEvents != null
				&& Arrays.stream(StateHolder.getState().timelineEvents).noneMatch(e -> e.getZaehlerwechsel() != null));
		assertEquals("+ 30 km", timelineRowText(timeline, timelinePosition(timeline, "km", 0), R.id.timelineEventsListEntrySubject));
	}

	@Test
	public void pastEntriesAreEditedAndDeletedFromTheTimeline() {
		RecordActivity record = openFromDrawer(loginAs("clara", "clara2026"), "Kilometer eintragen", RecordActivity.class);
		// The update button first shows an info dialog, then opens the timeline filtered to
		// distances.
		visibleView(record, R.id.updateEntriesButton).performClick();
		press(latestAlertDialog("Info"), DialogInterface.BUTTON_POSITIVE);
		TimelineActivity timeline = openStartedActivity(record, TimelineActivity.class);
		assertTrue(StateHolder.getState().timelineFilterOnlyDistances);
		int row = timelinePosition(timeline, "km", 0);
		clickRow(timeline, row);
		AlertDialog edit = latestAlertDialog("Eintrag bearbeiten");
		// The edit dialog is prefilled with the ride's 61 km; the new value 70,5 is accepted with
		// a decimal comma.
		assertEquals("61", text(edit.findViewById(R.id.updateEntryEditDistanceOrReadingField)));
		((EditText) edit.findViewById(R.id.updateEntryEditDistanceOrReadingField)).setText("70,5");
		press(edit, DialogInterface.BUTTON_POSITIVE);
		waitUntil("saved", () -> "Gespeichert".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("+ 70,5 km", timelineRowText(timeline, timelinePosition(timeline, "km", 0), R.id.timelineEventsListEntrySubject));

		clickRow(timeline, timelinePosition(timeline, "km", 1));
		press(latestAlertDialog("Eintrag bearbeiten"), DialogInterface.BUTTON_NEUTRAL);
		press(latestAlertDialog("Wirklich löschen?"), DialogInterface.BUTTON_POSITIVE);
		// Polls until two updateEntry requests have gone out and exactly one km event is left in
		// the state.
		waitUntil("deleted", () -> requests("updateEntry").size() == 2 && StateHolder.getState().timelineEvents != null
				&& Arrays.stream(StateHolder.getState().timelineEvents).filter(e -> "km".equals(e.getType())).count() == 1);
		// The delete request names the ride by S_Fahrt and carries no value field. The account
		// total then equals the edited ride alone.
		assertTrue(requests("updateEntry").get(1), requests("updateEntry").get(1).contains("\"S_Fahrt\":1021")
				&& !requests("updateEntry").get(1).contains("\"value\""));
		MyAccountActivity overview = openFromDrawer(timeline, "Mein Konto", MyAccountActivity.class);
		assertEquals("70,5", visibleText(overview, R.id.myAccountKmThisCompetition));
	}

	@Test
	public void theBikeListSetsHowTheValueIsRecordedAndOpensTheBikesPage() {
		RecordActivity record = openFromDrawer(loginAs("anna", "anna2026"), "Kilometer eintragen", RecordActivity.class);
		visibleView(record, R.id.bikeSelection);
		// Bike management opens a web page whose URL carries the user's API token.
		visibleView(record, R.id.bikeSelectionBikeManagementButton).performClick();
		waitUntil("bikes page", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView);
		assertEquals("https://cycling-contest.example/web/bikes?t=" + StateHolder.getState().userApiToken, shadowOf(page).getLastLoadedUrl());
		ShadowDialog.getLatestDialog().dismiss();

		pickBike(record, "Stadtrad");
		assertEquals("Stadtrad", visibleText(record, R.id.selectedBikeName));
		visibleView(record, R.id.enterValuesButton).performClick();
		// Stadtrad is recorded as distance, so the label is the distance one and the odometer
		// change button is hidden. Its bike id is sent as 11.
		assertEquals("Gefahrene Kilometer", visibleText(record, R.id.enterDistanceOrReadingLabel));
		assertEquals(View.GONE, record.findViewById(R.id.zaehlerwechselButton).getVisibility());
		type(record, R.id.distanceOrReadingField, "5");
		record.findViewById(R.id.saveButton).performClick();
		openStartedActivity(record, TimelineActivity.class);
		String sent = requests("record").get(0);
		assertTrue(sent, sent.contains("\"S_Rad\":11") && sent.contains("\"submission_type\":\"gefahrene_km\""));
	}

	@Test
	public void theActionBarsQuickEntryOpensTheManualInputWithTheValue() {
		TimelineActivity timeline = openFromDrawer(loginAs("clara", "clara2026"), "Timeline", TimelineActivity.class);
		// The menu item opens the account screen with a quick entry dialog. Its positive button
		// starts the record screen with the manual input open and the typed number carried over.
		shadowOf(timeline).clickMenuItem(R.id.quickActionEnterKmButton);
		MyAccountActivity overview = openStartedActivity(timeline, MyAccountActivity.class);
		AlertDialog quick = latestAlertDialog("Kilometer eintragen");
		((EditText) shadowOf(quick).getView()).setText("9");
		press(quick, DialogInterface.BUTTON_POSITIVE);
		RecordActivity record = openStartedActivity(overview, RecordActivity.class);
		visibleView(record, R.id.manualInput);
		assertEquals("9", visibleText(record, R.id.distanceOrReadingField));
	}

	@Test
	public void manualInputRefusesFutureDatesAndUnreadableNumbersAndClampsHugeValues() {
		RecordActivity record = openFromDrawer(loginAs("clara", "clara2026"), "Kilometer eintragen", RecordActivity.class);
		visibleView(record, R.id.enterValuesButton).performClick();
		Button date = (Button) record.findViewById(R.id.datePickerButton);
		Button save = (Button) record.findViewById(R.id.saveButton);
		// Picking tomorrow shows a toast at once, and saving with that date is refused with the
		// same toast. Resetting the toasts in between makes sure the second check sees a new
		// toast, and the save button stays enabled.
		pickDate(date, 1);
		assertEquals("Ein Datum in der Zukunft ist nicht erlaubt.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		type(record, R.id.distanceOrReadingField, "10");
		save.performClick();
		assertEquals("Ein Datum in der Zukunft ist nicht erlaubt.", ShadowToast.getTextOfLatestToast());
		assertTrue(save.isEnabled());

		// Back to today, "zehn" is not a number. The toast repeats both raw inputs, and the empty
		// height field appears as null.
		pickDate(date, 0);
		type(record, R.id.distanceOrReadingField, "zehn");
		save.performClick();
		assertEquals("Ungültiger Wert: zehn km / Höhenmeter: null m", ShadowToast.getTextOfLatestToast());
		type(record, R.id.distanceOrReadingField, "10");
		// Heights must be whole numbers, so 12,5 m is refused as well.
		type(record, R.id.verticalDistanceField, "12,5");
		save.performClick();
		assertEquals("Ungültiger Wert: 10 km / Höhenmeter: 12,5 m", ShadowToast.getTextOfLatestToast());
		// Lets pending work run, so a request sent late would still appear before the check that
		// none went out.
		waitUntil("idle", () -> true);
		assertTrue(requests("record").isEmpty());

		// an empty field is sent as 0, which the backend refuses
		type(record, R.id.distanceOrReadingField, "");
		// With both fields cleared, the refusal comes back as a dialog with its message, and the
		// request shows the 0.0 that was sent.
		type(record, R.id.verticalDistanceField, "");
		save.performClick();
		AlertDialog refused = latestAlertDialog("Speichern fehlgeschlagen");
		assertEquals("Bitte gib einen Wert größer als 0 ein.", String.valueOf(shadowOf(refused).getMessage()));
		assertTrue(requests("record").get(0), requests("record").get(0).contains("\"value\":0.0"));
		refused.dismiss();

		// Spaces inside and around the number are dropped, and 1234567.8 is capped at 100000.0.
		type(record, R.id.distanceOrReadingField, " 1 234 567,8 ");
		save.performClick();
		openStartedActivity(record, TimelineActivity.class);
		assertTrue(requests("record").get(1), requests("record").get(1).contains("\"value\":100000.0"));
	}

	@Test
	public void editsOfAReadingThatAreUnreadableOrTooLowAreRefused() {
		TimelineActivity timeline = openFromDrawer(loginAs("anna", "anna2026"), "Timeline", TimelineActivity.class);
		// This user's second km row is the reading of 1290, shown as + 55 km.
		int row = timelinePosition(timeline, "km", 1);
		assertEquals("+ 55 km", timelineRowText(timeline, row, R.id.timelineEventsListEntrySubject));
		clickRow(timeline, row);
		AlertDialog edit = latestAlertDialog("Eintrag bearbeiten");
		assertEquals("1290", text(edit.findViewById(R.id.updateEntryEditDistanceOrReadingField)));
		((EditText) edit.findViewById(R.id.updateEntryEditDistanceOrReadingField)).setText("zwölf");
		// An unreadable reading is refused with a toast, and no updateEntry request goes out.
		press(edit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Ungültiger Wert: zwölf km"));
		assertTrue(requests("updateEntry").isEmpty());

		clickRow(timeline, row);
		edit = latestAlertDialog("Eintrag bearbeiten");
		((EditText) edit.findViewById(R.id.updateEntryEditDistanceOrReadingField)).setText("1200");
		// 1200 is below the previous reading and is refused with the failure dialog, so the row
		// keeps + 55 km.
		press(edit, DialogInterface.BUTTON_POSITIVE);
		AlertDialog refused = latestAlertDialog("Speichern fehlgeschlagen");
		assertTrue(String.valueOf(shadowOf(refused).getMessage()).contains("kleiner als der vorige Zählerstand"));
		assertEquals("+ 55 km", timelineRowText(timeline, timelinePosition(timeline, "km", 1), R.id.timelineEventsListEntrySubject));
	}

	// ----- helpers -----

	/** Picks today plus the given days in the date picker that the button opens; returns the date as sent. */
	static String pickDate(Button dateButton, int days) {
		// Waits until the shown dialog is a DatePickerDialog, then shifts the calendar by the
		// given days. For -1 this is yesterday, and Calendar rolls across month and year ends.
		// After confirming, it lets the screen update and requires the button to show the same
		// German dd.MM.yyyy text.
		dateButton.performClick();
		waitUntil("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("idle", () -> true);
		String date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(c.getTime());
		assertEquals(date, dateButton.getText().toString());
		return date;
	}

	static void pickBike(RecordActivity record, String name) {
		// Items are matched by equality with the name, so the list items must be the bike names
		// themselves; the first match is clicked.
		ListView bikes = (ListView) visibleView(record, R.id.bikeSelectionList);
		for (int i = 0; i < bikes.getAdapter().getCount(); i++) {
			if (name.equals(bikes.getAdapter().getItem(i))) {
				bikes.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no bike " + name);
	}

	static void clickRow(TimelineActivity timeline, int position) {
		ListView list = (ListView) timeline.findViewById(R.id.timelineEventsList);
		// Clicks with a null view, passing the position as the id as well.
		list.performItemClick(null, position, position);
	}

	/** The position of the timeline's odometer change without a ride. */
	static int changeOnlyPosition(TimelineActivity timeline) {
		// Walks the km events in order until one has no value. If there is none, timelinePosition
		// runs out of rows and throws.
		for (int i = 0; ; i++) {
			int row = timelinePosition(timeline, "km", i);
			TimelineEvent event = (TimelineEvent) ((ListView) timeline.findViewById(R.id.timelineEventsList)).getAdapter().getItem(row);
			if (event.getValue() == null) {
				return row;
			}
		}
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for the timeline's events; the position in the list of the n-th (from 0) event of the given type. */
	static int timelinePosition(TimelineActivity timeline, String type, int n) {
		ListView list = (ListView) timeline.findViewById(R.id.timelineEventsList);
		// Waits until the state has events and the adapter has rows before scanning.
		waitUntil("timeline events", () -> StateHolder.getState().timelineEvents != null && list.getAdapter() != null
				&& list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// n-- runs only when the type matches, because && skips it otherwise. For n = 1, the
			// first match turns n from 1 to 0 and the second match returns.
			if (type.equals(((TimelineEvent) list.getAdapter().getItem(i)).getType()) && n-- == 0) {
				return i;
			}
		}
		throw new AssertionError("no " + type + " event in the timeline");
	}

	/** The text the timeline's row at the position shows in the view with the id. */
	static String timelineRowText(TimelineActivity timeline, int position, int id) {
		ListView list = (ListView) timeline.findViewById(R.id.timelineEventsList);
		// Builds a fresh row view for the position, so the text is whatever the adapter gives at
		// that moment.
		return text(list.getAdapter().getView(position, null, list), id);
	}
}
