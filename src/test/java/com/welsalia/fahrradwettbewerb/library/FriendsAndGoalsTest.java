/*
 * Drives the friendship race, friend search and goals screens the way a user would, against the
 * contest backend that the base class resets before each test. Helpers log in, open a screen from
 * the drawer and then poll the main looper until the screen's progress indicator is gone or the
 * shared state holds the rankings. Rows are found by the name they show, never by position, so the
 * counts, ranks and kilometres asserted depend on the backend's seed. Actions that call the
 * backend are followed by a wait for their toast or dialog and then a fresh wait for the reloaded
 * list.
 */
package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welsalia.fahrradwettbewerb.library.util.ProgressBar;
import com.welsalia.fahrradwettbewerb.library.util.ProgressBarWithInfoFlags;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.tirol.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contestbackend.ContestBackend;

/** Friendship race, friends and goals (J20-J22), tried from the drawer as a user would. */
public class FriendsAndGoalsTest extends AppTestSupport {

	/**
	 * Every rankings test starts logged in through the login screen and then opens the screen from
	 * the drawer; it returns only once the first load has finished.
	 */
	static RankingsActivity openRankings(String user, String password) {
		RankingsActivity rankings = openFromDrawer(loginAs(user, password), "Freundschaftsrennen", RankingsActivity.class);
		waitForRankings(rankings);
		return rankings;
	}

	/**
	 * Both conditions must hold: the rankings are in the shared state and the screen's progress
	 * indicator is gone. Tests call this again after confirming, rejecting or deleting, so that
	 * the list they read comes from the reload.
	 */
	static void waitForRankings(RankingsActivity rankings) {
		waitUntil("rankings", () -> StateHolder.getState().friendshipRaceRankings != null
				&& rankings.findViewById(R.id.rankingsProgressIndicator).getVisibility() == View.GONE);
	}

	/** The row of the list that shows the name, as the list's adapter draws it. */
	static View row(ListView list, String name) {
		// Each row is built anew by the adapter, so the view returned is a snapshot of the data at
		// that moment; after a change the caller must call row again to see the new status.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The name view has a different id in the search list than in the rankings list, so
			// the list's own id picks which one to read.
			if (name.equals(text(row, list.getId() == R.id.friendSearchList ? R.id.friendSearchListEntryName : R.id.friendshipRankingsListEntryName))) {
				return row;
			}
		}
		// No match gives null, which a test uses to prove that a deleted friend has left the list.
		return null;
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE both give false; an id missing from the parent
	 * ends in a NullPointerException.
	 */
	static boolean shown(View parent, int id) {
		return parent.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void clickAndWaitForToast(View button, String toast) {
		// Clearing earlier toasts stops an identical toast from an earlier action from ending the
		// wait at once.
		ShadowToast.reset();
		button.performClick();
		waitUntil("toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The help dialog's content is checked through the URL its WebView loaded last.
	 */
	static String lastLoadedUrl(Dialog dialog) {
		return shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/**
	 * Always logs in as anna; the goals screen counts as loaded once its update icon is hidden.
	 */
	static GoalsActivity openGoals() {
		GoalsActivity goals = openFromDrawer(loginAs("anna", "anna2026"), "Ziele", GoalsActivity.class);
		waitUntil("goals", () -> goals.findViewById(R.id.goalsUpdateProgressIcon).getVisibility() == View.GONE);
		return goals;
	}

	/** The labels of a goals section, top to bottom. */
	static List<String> labels(GoalsActivity goals, int section, int label) {
		// Each child of the section is one goal row, and the label is read from each; a child
		// without the label fails the assertion inside text.
		ViewGroup rows = goals.findViewById(section);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			texts.add(text(rows.getChildAt(i), label));
		}
		return texts;
	}

	/**
	 * The label's index is also the row's child index, because labels walks the children in the
	 * same order.
	 */
	static View goal(GoalsActivity goals, int section, int label, String name) {
		int i = labels(goals, section, label).indexOf(name);
		assertTrue("no goal " + name, i >= 0);
		return ((ViewGroup) goals.findViewById(section)).getChildAt(i);
	}

	/**
	 * The labels must match in count and order, not just contain the expected names.
	 */
	static void waitForLabels(GoalsActivity goals, int section, int label, String... expected) {
		waitUntil("goals " + Arrays.toString(expected), () -> labels(goals, section, label).equals(Arrays.asList(expected)));
	}

	/** Taps a date button of the custom goal dialog and picks the date (month 1-12) in the date picker. */
	static void pickDate(View form, int button, int year, int month, int day) {
		// The click shows the date picker through the main looper, so it is idled before the
		// latest dialog is taken.
		form.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker counts months from 0, so June passed as 6 becomes 5.
		picker.updateDate(year, month - 1, day);
		// Pressing the positive button hands the date to the form's button.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Opens the create dialog, fills in title and km, optionally unticks the contest box and picks dates, and saves. */
	static void createCustomGoal(GoalsActivity goals, String title, String km, int[] from, int[] to) {
		// The form's fields live in the dialog's window, reached through its decor view.
		goals.findViewById(R.id.createCustomGoalButton).performClick();
		AlertDialog dialog = latestAlertDialog("Eigenes Ziel erstellen");
		View form = dialog.getWindow().getDecorView();
		((EditText) form.findViewById(R.id.customGoalTitleField)).setText(title);
		((EditText) form.findViewById(R.id.customGoalValueField)).setText(km);
		// The contest box starts ticked, with the date buttons hidden; one click unticks it and
		// shows them. A non-null from needs a non-null to.
		if (from != null) {
			form.findViewById(R.id.customGoalContestRelatedCheckbox).performClick();
			pickDate(form, R.id.datePickerButtonCustomGoalFrom, from[0], from[1], from[2]);
			pickDate(form, R.id.datePickerButtonCustomGoalTo, to[0], to[1], to[2]);
		}
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void rankingsListTheUserAndFriendsByKmAndOpenAFriendsDetails() {
		RankingsActivity rankings = openRankings("anna", "anna2026");
		ListView list = rankings.findViewById(R.id.friendshipRaceRankingsList);
		// The seed gives anna three rows: herself, Ben as a friend and Clara, who invited her.
		assertEquals(3, list.getCount());

		View own = row(list, "Anna Berger");
		assertEquals("1", text(own, R.id.friendshipRankingsListEntryRank));
		// Kilometres show a comma as decimal mark, and the end date follows after "bis".
		assertTrue(text(own, R.id.friendshipRankingsListEntryKmAndDate).startsWith("165,9 km (bis "));
		assertEquals("2", text(own, R.id.friendshipRankingsListEntryTrophyCount));
		View clara = row(list, "Clara Wolf");
		assertEquals("Hat dich eingeladen", text(clara, R.id.friendRankingListEntryStatus));
		// A pending invitation shows no kilometres, only the buttons to confirm or reject.
		assertFalse(shown(clara, R.id.friendshipRankingsListEntryKmAndDate));
		assertTrue(shown(clara, R.id.friendRankingConfirmFriendButton) && shown(clara, R.id.friendRankingRejectFriendButton));
		View ben = row(list, "Ben Huber");
		assertEquals("2", text(ben, R.id.friendshipRankingsListEntryRank));
		assertTrue(shown(ben, R.id.friendRankingDeleteFriendButton));

		// Position and id 2 take Ben as the third row of the list.
		list.performItemClick(ben, 2, 2);
		View details = latestAlertDialog("Details").getWindow().getDecorView();
		assertEquals("Ben Huber", text(details, R.id.friendDetailsName));
		assertEquals("Ranking: 2. Platz", text(details, R.id.friendDetailsRank));
		// With Anna at 165,9 km, 70,9 km behind means Ben stands at 95,0 km.
		assertEquals("70,9 km hinter dir", text(details, R.id.friendDetailsText));
		assertEquals(1, ((ViewGroup) details.findViewById(R.id.friendDetailsTrophies)).getChildCount());

		rankings.findViewById(R.id.friendshipRaceMoreInfoButton).performClick();
		assertEquals("https://cycling-contest.example/dashboard/friends/helptext", lastLoadedUrl(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void searchInviteAndTheOtherUserConfirms() {
		RankingsActivity rankings = openRankings("anna", "anna2026");
		rankings.findViewById(R.id.inviteFriendsButton).performClick();
		FriendSearchActivity search = openStartedActivity(rankings, FriendSearchActivity.class);
		((EditText) search.findViewById(R.id.friendSearchFieldEmail)).setText("@example.org");
		search.findViewById(R.id.startFriendSearchBtn).performClick();
		ListView results = search.findViewById(R.id.friendSearchList);
		// The adapter is set only once the search answer arrives.
		waitUntil("search results", () -> results.getAdapter() != null);
		assertEquals(3, results.getCount());
		View ben = row(results, "Ben Huber");
		assertEquals("Befreundet", text(ben, R.id.friendSearchListEntryStatus));
		assertTrue(shown(ben, R.id.friendSearchListEntryFriendshipOkIcon) && !shown(ben, R.id.inviteFriendButton));
		View clara = row(results, "Clara Wolf");
		assertEquals("Hat dich eingeladen", text(clara, R.id.friendSearchListEntryStatus));
		assertTrue(shown(clara, R.id.confirmFriendButton) && shown(clara, R.id.rejectFriendButton));
		View david = row(results, "David Moser");
		assertEquals("Innsbruck", text(david, R.id.friendSearchListEntryCity));
		assertEquals("Noch nicht befreundet", text(david, R.id.friendSearchListEntryStatus));
		clickAndWaitForToast(david.findViewById(R.id.inviteFriendButton), "Freundschaftsanfrage gesendet");
		// The row is drawn again, because the view taken before the invitation still shows the old
		// status.
		david = row(results, "David Moser");
		assertEquals("Du hast eingeladen", text(david, R.id.friendSearchListEntryStatus));
		assertTrue(shown(david, R.id.friendSearchListEntryFriendshipInProgressIcon) && !shown(david, R.id.inviteFriendButton));
		// On failure the message lists every request the backend received.
		assertTrue(ContestBackend.getRequests().toString(), requests("requestFriend").size() == 1);
		// a friend found again can be removed from the results
		assertTrue(shown(ben, R.id.deleteFriendButton));
		clickAndWaitForToast(ben.findViewById(R.id.deleteFriendButton), "Gelöscht");
		assertEquals("Noch nicht befreundet", text(row(results, "Ben Huber"), R.id.friendSearchListEntryStatus));

		// Anna logs out and David logs in on the same phone
		MainActivity login = logOut(rankings);
		typeLogin(login, "david", "david2026");
		Activity overview = openStartedActivity(login, MyAccountActivity.class);
		// the login screen pauses as the overview opens, which clears Anna's rankings
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
		RankingsActivity davids = openFromDrawer(overview, "Freundschaftsrennen", RankingsActivity.class);
		waitForRankings(davids);
		ListView list = davids.findViewById(R.id.friendshipRaceRankingsList);
		// David confirms the invitation Anna sent him in the search above.
		clickAndWaitForToast(row(list, "Anna Berger").findViewById(R.id.friendRankingConfirmFriendButton), "Freundschaft bestätigt");
		waitForRankings(davids);
		View anna = row(list, "Anna Berger");
		// Once confirmed, Anna ranks first with her kilometres shown, ahead of David.
		assertEquals("1", text(anna, R.id.friendshipRankingsListEntryRank));
		assertTrue(shown(anna, R.id.friendshipRankingsListEntryKmAndDate));
		assertEquals("2", text(row(list, "David Moser"), R.id.friendshipRankingsListEntryRank));
	}

	@Test
	public void friendStatusesChangeAsTheUserRejectsAndDeletes() {
		RankingsActivity rankings = openRankings("anna", "anna2026");
		ListView list = rankings.findViewById(R.id.friendshipRaceRankingsList);
		// This row is kept on purpose: its confirm button is pressed after the rejection below.
		View invitation = row(list, "Clara Wolf");
		clickAndWaitForToast(invitation.findViewById(R.id.friendRankingRejectFriendButton), "Abgelehnt");
		waitForRankings(rankings);
		View clara = row(list, "Clara Wolf");
		assertEquals("Von dir abgelehnt", text(clara, R.id.friendRankingListEntryStatus));
		assertTrue(shown(clara, R.id.friendshipRankingsListEntryFriendshipRejectedIcon));
		assertTrue(shown(clara, R.id.friendRankingDeleteFriendButton));
		assertFalse(shown(clara, R.id.friendRankingConfirmFriendButton));

		clickAndWaitForToast(row(list, "Ben Huber").findViewById(R.id.friendRankingDeleteFriendButton), "Gelöscht");
		waitForRankings(rankings);
		// After the reload Ben has no row, leaving Anna and Clara.
		assertEquals(null, row(list, "Ben Huber"));
		assertEquals(2, list.getCount());

		// Confirming on the row drawn before the rejection is refused with the backend's message.
		clickAndWaitForToast(invitation.findViewById(R.id.friendRankingConfirmFriendButton), "Es liegt keine Freundschaftsanfrage von Clara Wolf vor.");
		waitForRankings(rankings);
		assertEquals("Von dir abgelehnt", text(row(list, "Clara Wolf"), R.id.friendRankingListEntryStatus));
	}

	@Test
	public void goalsAreChosenAndRemovedWithTheirProgress() {
		GoalsActivity goals = openGoals();
		int active = R.id.activeGoalsListContainer, label = R.id.activeGoalLabel;
		waitForLabels(goals, active, label, "500 km im Wettbewerb", "Mein Zwei-Monats-Ziel");
		// 165,9 km of 500 km is 33,18%, and the rounded kilometres show as 166km.
		assertEquals("Zieldatum: 31.12.2099\nAktueller Stand: 166km (33,18%)", text(goal(goals, active, label, "500 km im Wettbewerb"), R.id.activeGoalDetails));
		assertTrue(shown(goal(goals, active, label, "500 km im Wettbewerb"), R.id.removeActiveGoalButton));
		// progress bars sized before their values, or given new ones, show the values given last
		ProgressBarWithInfoFlags flags = new ProgressBarWithInfoFlags(goals);
		// The bar is sized to 600 by 120 before any values are set, and then given values twice.
		flags.initialize(0, 0, 0, 0, 0, 0);
		flags.layout(0, 0, 600, 120);
		flags.setDistanceValues(500, 50, 40);
		flags.setDistanceValues(500, 60, 40);
		// Three children and a first child as wide as the bar are what the bar shows after the
		// second values.
		assertEquals(3, flags.getChildCount());
		assertEquals(600, flags.getChildAt(0).getWidth());
		// The plain bar gets the same order of steps: sized to 300 first, then two sets of values.
		ProgressBar bar = new ProgressBar(goals);
		bar.layout(0, 0, 300, 20);
		bar.setDistanceValues(100, 50, 0);
		bar.setDistanceValues(100, 60, 0);
		assertEquals(1, bar.getChildCount());
		assertEquals(300, bar.getChildAt(0).getWidth());

		// Anna has already ridden more than 100 km, so the chosen goal is reached as soon as it is
		// active.
		goal(goals, R.id.availableGoalsListContainer, R.id.availableGoalLabel, "100 km im Wettbewerb").findViewById(R.id.chooseAvailableGoalButton).performClick();
		// The newly chosen goal is listed first among the active goals.
		waitForLabels(goals, active, label, "100 km im Wettbewerb", "500 km im Wettbewerb", "Mein Zwei-Monats-Ziel");
		View reached = goal(goals, active, label, "100 km im Wettbewerb");
		assertEquals("Ziel erreicht!", text(reached, R.id.activeGoalDetails));
		// A reached goal shows neither a remove button nor a progress bar.
		assertFalse(shown(reached, R.id.removeActiveGoalButton) || shown(reached, R.id.goalProgressBar));

		goal(goals, active, label, "500 km im Wettbewerb").findViewById(R.id.removeActiveGoalButton).performClick();
		press(latestAlertDialog("Wirklich löschen?"), DialogInterface.BUTTON_POSITIVE);
		waitForLabels(goals, active, label, "100 km im Wettbewerb", "Mein Zwei-Monats-Ziel");
		// Each action sent its request exactly once.
		assertTrue(ContestBackend.getRequests().toString(), requests("selectGoal").size() == 1 && requests("unselectGoal").size() == 1);

		goals.findViewById(R.id.goalsMoreInfoButton).performClick();
		assertEquals("https://cycling-contest.example/dashboard/goals/helptext", lastLoadedUrl(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void customGoalIsCreatedEditedAndDeleted() {
		GoalsActivity goals = openGoals();
		int custom = R.id.customGoalsListContainer, label = R.id.customGoalLabel;
		goals.findViewById(R.id.createCustomGoalButton).performClick();
		AlertDialog dialog = latestAlertDialog("Eigenes Ziel erstellen");
		View form = dialog.getWindow().getDecorView();
		// A new goal starts tied to the contest, so the date buttons stay hidden.
		assertTrue(((CheckBox) form.findViewById(R.id.customGoalContestRelatedCheckbox)).isChecked());
		assertFalse(shown(form, R.id.datePickerButtonCustomGoalFrom));
		// Closing the empty form leaves no goal, and createCustomGoal then opens a fresh dialog.
		dialog.dismiss();

		createCustomGoal(goals, "Sommerziel", "250", null, null);
		waitForLabels(goals, custom, label, "Mein Zwei-Monats-Ziel", "Sommerziel");
		assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast());
		// A goal tied to the contest ends on the contest's end date, 31.12.2099.
		assertEquals("250km bis 31.12.2099", text(goal(goals, custom, label, "Sommerziel"), R.id.customGoalDetails));

		goal(goals, custom, label, "Sommerziel").findViewById(R.id.editCustomGoalButton).performClick();
		dialog = latestAlertDialog("Eigenes Ziel bearbeiten");
		form = dialog.getWindow().getDecorView();
		// The stored value comes back as a decimal number, so 250 is shown as "250.0".
		assertEquals("250.0", text(form, R.id.customGoalValueField));
		((EditText) form.findViewById(R.id.customGoalValueField)).setText("400");
		// Unticking the contest box on edit shows the date buttons, so the goal gets its own
		// dates.
		form.findViewById(R.id.customGoalContestRelatedCheckbox).performClick();
		pickDate(form, R.id.datePickerButtonCustomGoalFrom, 2026, 6, 1);
		pickDate(form, R.id.datePickerButtonCustomGoalTo, 2026, 9, 30);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The details now show the new value and the picked end date, 30 September.
		waitUntil("edited goal", () -> text(goal(goals, custom, label, "Sommerziel"), R.id.customGoalDetails).equals("400km bis 30.09.2026"));

		goal(goals, custom, label, "Sommerziel").findViewById(R.id.deleteCustomGoalButton).performClick();
		press(latestAlertDialog("Wirklich löschen?"), DialogInterface.BUTTON_POSITIVE);
		waitForLabels(goals, custom, label, "Mein Zwei-Monats-Ziel");
		assertEquals("Gelöscht", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void customGoalMistakesAreRefusedWithTheCodesMessage() {
		GoalsActivity goals = openGoals();
		// An empty, a non-numeric and a negative value are each refused by the app with a toast;
		// trim drops the space after the colon, and km names the value in a failure.
		for (String km : new String[] {"", "zehn", "-5"}) {
			createCustomGoal(goals, "Ziel", km, null, null);
			assertEquals(km, "Ungültiger Wert:", ShadowToast.getTextOfLatestToast().trim());
		}
		// The end date, 1 May, lies before the start date, 10 May.
		createCustomGoal(goals, "Ziel", "50", new int[] {2026, 5, 10}, new int[] {2026, 5, 1});
		assertEquals("Das Enddatum liegt vor dem Startdatum.", ShadowToast.getTextOfLatestToast());
		// None of the refused forms reached the backend.
		assertTrue(requests("personalGoal").isEmpty());

		// Zero passes the app's check; the backend refuses it and its message is shown.
		createCustomGoal(goals, "Ziel", "0", null, null);
		// The backend's refusal arrives as an alert dialog, not a toast.
		AlertDialog refused = latestAlertDialog("Speichern fehlgeschlagen");
		assertEquals(1, requests("personalGoal").size());
		assertEquals("Bitte gib eine Kilometerleistung größer als 0 ein.", shadowOf(refused).getMessage().toString());
	}
}
