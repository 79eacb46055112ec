/*
 * Checks login and session handling against the test backend. It covers password login with the
 * overview figures, a notice in the login answer with optional button text and link, and a refused
 * password. It also covers login from the stored cookie after the in-memory state is cleared, and
 * a refresh that shows figures another client changed. ContestBackend.changeSeed alters what the
 * backend answers, its request log shows what the app sent, and HttpClient is also used directly
 * to act as a second user.
 */
package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.welsalia.fahrradwettbewerb.library.backend.HttpClient;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;
import com.welsalia.fahrradwettbewerb.tirol.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import contestbackend.ContestBackend;

public class LoginTest extends AppTestSupport {

	@Test
	public void loginByPasswordOpensTheOverviewWithTheUsersFigures() {
		Activity overview = loginAs("anna", "anna2026");
		assertTrue(visibleText(overview, R.id.myAccountKmThisCompetition).contains("165,9"));
		assertTrue(visibleText(overview, R.id.myAccountCompetitionName).contains("Fahrradwettbewerb Tirol 2026"));
		assertEquals("152 % deines wöchentlichen Bewegungsbedarfs", visibleText(overview, R.id.myAccountBewegungsbedarfText));
	}

	@Test
	public void aNoticeInTheLoginAnswerIsShownOnTheOverview() {
		// The seeded notice has only a message, so the dialog uses the title Info and the button
		// OK.
		ContestBackend.changeSeed("{\"postLoginNotice\": {\"message\": \"Die Etappe startet morgen.\"}}");
		Activity overview = loginAs("anna", "anna2026");
		AlertDialog info = latestAlertDialog("Info");
		assertEquals("Die Etappe startet morgen.", shadowOf(info).getMessage().toString());
		assertEquals("OK", info.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(info, AlertDialog.BUTTON_POSITIVE);

		// Second round: with a link and button text in the notice, the button carries that text
		// and opens the link through ACTION_VIEW.
		MainActivity login = logOut(overview);
		ContestBackend.changeSeed("{\"postLoginNotice\": {\"message\": \"Neue Preise!\", \"link\": \"https://cycling-contest.example/web/prizes\","
				+ " \"okButtonText\": \"Ansehen\"}}");
		typeLogin(login, "anna", "anna2026");
		overview = openStartedActivity(login, MyAccountActivity.class);
		AlertDialog notice = latestAlertDialog("Info");
		assertEquals("Neue Preise!", shadowOf(notice).getMessage().toString());
		assertEquals("Ansehen", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(notice, AlertDialog.BUTTON_POSITIVE);
		Intent browser = shadowOf(overview).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://cycling-contest.example/web/prizes", browser.getDataString());
	}

	@Test
	public void aWrongPasswordKeepsTheLoginScreenAndShowsTheServersMessage() {
		MainActivity login = openLoginScreen();
		typeLogin(login, "anna", "wrong");
		// The login button enabled again marks that the refusal has been handled; the toast shows
		// the server's own message.
		waitUntil("the refusal", () -> login.findViewById(R.id.loginButton).isEnabled());
		assertEquals("Benutzername oder Passwort ist falsch.", ShadowToast.getTextOfLatestToast().toString());
		// No screen started and the activity not finishing: the user stays on the login screen.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void theStoredCookieLogsInAfterARestartWithoutPassword() {
		loginAs("anna", "anna2026");
		// The process ends: only what StatePersister saved survives.
		StateHolder.setState(null);
		openStartedActivity(openLoginScreen(), MyAccountActivity.class);
		// Index 1 is the second login request, sent with the stored cookie; its body must not
		// contain the password, and the request text is printed if it does.
		String secondLogin = requests("login").get(1);
		assertFalse(secondLogin, secondLogin.contains("anna2026"));
	}

	@Test
	public void aCallKeepsTheSessionCookieWhenAnImageDownloadStartsBeforeItIsSent() throws Exception {
		loginAs("anna", "anna2026");
		// A second client is created after the first and before it sends; the first must still
		// send the cookie passed to it, which an answer starting with a data array confirms.
		HttpClient call = new HttpClient();
		new HttpClient();
		String answer = call.sendPostRequest("https://cycling-contest.example/dashboard/api/getTimelineEvents", "{\"S_Person\":1}",
				true, "fw_login", StateHolder.getState().loginCookieValue, true, true);
		assertTrue(answer, answer.startsWith("{\"data\":["));
	}

	@Test
	public void theRefreshButtonShowsTheServersCurrentFigures() throws Exception {
		Activity overview = loginAs("anna", "anna2026");
		// 410 km before the second user records; after refresh 410 + 20 = 430.
		assertEquals("410", visibleText(overview, R.id.myAccountKmAllUsers));
		// Meanwhile Ben records 20 km on his own phone.
		String api = "https://cycling-contest.example/dashboard/api/";
		HttpClient ben = new HttpClient();
		// The second user logs in with a separate client, whose received login cookie authorises
		// the record call.
		ben.sendPostRequest(api + "login", "{\"user\":\"ben\",\"password\":\"ben2026\"}", true, "fw_login", null, true, true);
		ben.sendPostRequest(api + "record", "{\"S_Person\":2,\"S_Rad\":21,\"value\":20,\"submission_type\":\"gefahrene_km\",\"date\":\""
				+ Utilities.getDDMMYYYYDate() + "\"}", true, "fw_login", ben.getReceivedCookieValue("fw_login"), true, true);
		// The overview changes only through refresh; waitUntil polls until 430 appears.
		overview.findViewById(R.id.refreshButton).performClick();
		waitUntil("the new figures", () -> visibleText(overview, R.id.myAccountKmAllUsers).equals("430"));
	}
}
