/*
 * Robolectric tests that drive the app's screens against the in-process ContestBackend: they log
 * in, click buttons, drawer entries, action-bar items or notifications, and then check the started
 * intents, shown dialogs, toasts and the request log that ContestBackend keeps. Most tests follow
 * the same path: a login through the login screen, an action on the overview, then the next
 * started activity or the latest dialog. ContestBackend's seed and logs, StateHolder, the latest
 * toast and the latest dialog are shared state, so each check reads the latest dialog or toast
 * right after the step that shows it. The private helpers do four jobs: they check the latest web
 * view dialog, they call the JavaScript bridge from a thread that is not the UI thread, they fire
 * a OneSignal notification through the app's registered handler, and they turn the request log
 * into a list of call names.
 */
package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.welsalia.fahrradwettbewerb.library.backend.BackendCallFailedException;
import com.welsalia.fahrradwettbewerb.library.backend.BackendResponse;
import com.welsalia.fahrradwettbewerb.library.backend.CallType;
import com.welsalia.fahrradwettbewerb.library.backend.HttpClient;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.WebAppInterface;
import com.welsalia.fahrradwettbewerb.tirol.MainActivity;

import org.acra.sender.LegacySenderService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import contestbackend.ContestBackend;

/**
 * Web pages and the JS bridge, push notifications, version check, crash and log reports, drawer,
 * action bar, Back and logout.
 */
public class WebPushReportsNavigationTest extends AppTestSupport {

	/**
	 * Base of the web page URLs in the seeds; the pages that need a login get the user's token
	 * appended, e.g. WEB + "settings?t=token-anna".
	 */
	private static final String WEB = "https://cycling-contest.example/web/";

	/** The server turns most modules off, has no POI challenges, an unnamed challenges page and a weather service. */
	private static final String FEW_MODULES = "{\"app_config\": {\"modules\": {\"sponsors\": true}, \"webviews\": {\"challenges\": "
			+ "{\"name\": \" \", \"url\": \"" + WEB + "challenges\"}}}, \"poiChallenges\": [],"
			+ " \"weatherTool\": {\"name\": \"Wetterdienst\", \"link\": \"" + WEB + "weather\"}}";

	// ----- web pages and the JS bridge -----

	@Test
	public void signUpPageHandsTheCookieToTheAppWhichLogsTheNewUserIn() throws Exception {
		MainActivity login = openLoginScreen();
		login.findViewById(R.id.signUpButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The sign-up dialog must be showing with this title and must have loaded the register
		// URL; the returned view is then used to find the bridge.
		WebView page = dialogWebView("Registrieren", "https://cycling-contest.example/dashboard/app/register");
		// what the page does: the form is sent, the answer calls the bridge with name and cookie
		String answer = new HttpClient().sendPostRequest(shadowOf(page).getLastLoadedUrl(),
				"username=emma&password=emma2026&vorname=Emma&nachname=Koch&email=emma%40example.org&ort=Imst", true, false);
		// The page's answer contains the script call closeWebViewAfterRegistration("name",
		// "token"); group 1 is the user name and group 2 the login cookie that the test passes on
		// to the bridge.
		Matcher call = Pattern.compile("closeWebViewAfterRegistration\\(\"(.*)\", \"(.*)\"\\)").matcher(answer);
		// The answer is the failure message, so a test that fails shows the page the server
		// actually sent.
		assertTrue(answer, call.find());
		callBridge(page, bridge -> bridge.closeWebViewAfterRegistration(call.group(1), call.group(2)));

		// The bridge call makes the login screen start the overview; a new user has no rides yet,
		// so the overview shows 0 km.
		Activity overview = openStartedActivity(login, MyAccountActivity.class);
		assertFalse(dialog.isShowing());
		assertEquals("0", visibleText(overview, R.id.myAccountKmThisCompetition));
		// a login by the cookie alone, without a password
		assertTrue(ContestBackend.getRequests().toString(), ContestBackend.getRequests().stream().anyMatch(r -> r.startsWith("login {\"user\":\"emma\",\"secure\"")));
	}

	@Test
	public void forgotPasswordOpensTheResetPage() {
		openLoginScreen().findViewById(R.id.forgotPasswordButton).performClick();
		dialogWebView("Passwort vergessen?", "https://cycling-contest.example/dashboard/app/password/reset/");
	}

	@Test
	public void settingsPageGetsTheTokenAndClosingItReloadsTheData() throws Exception {
		// Logs in as anna, picks "Einstellungen" in the drawer and expects it to start
		// WebViewActivity.
		WebViewActivity settings = openFromDrawer(loginAs("anna", "anna2026"), "Einstellungen", WebViewActivity.class);
		WebView page = settings.findViewById(R.id.webView);
		// The settings link gets the user's api_token as the t parameter.
		assertEquals(WEB + "settings?t=token-anna", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		// The user-agent suffix names the app's package, so the pages can tell they run inside the
		// app.
		assertTrue(page.getSettings().getUserAgentString().endsWith(" FW-APP-Android-WebView-com.welsalia.fahrradwettbewerb.tirol"));

		// closeWebViewRefresh finishes the settings screen and reloads the data with a new login
		// followed by an overview call.
		callBridge(page, WebAppInterface::closeWebViewRefresh);
		waitUntil("settings closed", settings::isFinishing);
		assertEquals("Daten wurden neu geladen.", ShadowToast.getTextOfLatestToast());
		// requestNames leaves out the banner calls, so exactly one login and one overview are
		// expected here.
		assertEquals(Arrays.asList("login", "overview"), requestNames());
	}

	@Test
	public void challengesAndWeatherServicePagesOpenInTheWebViewDialog() throws Exception {
		// The seed changes before the login, so the login answer carries FEW_MODULES' weather tool
		// and challenges page.
		ContestBackend.changeSeed(FEW_MODULES);
		Activity overview = loginAs("anna", "anna2026");
		// The drawer entry takes its title from weatherTool.name.
		clickDrawerEntry(overview, "Wetterdienst");
		dialogWebView("Wetterdienst", WEB + "weather");
		clickDrawerEntry(overview, "Meine Challenges");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The challenges config has the blank name " ", yet the dialog title is "Meine
		// Challenges", so a blank name falls back to that title; the URL gets the token appended
		// like the settings page.
		WebView page = dialogWebView("Meine Challenges", WEB + "challenges?t=token-anna");

		callBridge(page, WebAppInterface::closeWebViewRefresh);
		// The bridge runs on its own thread and the reload is asynchronous, so the test polls for
		// the toast.
		waitUntil("data reloaded", () -> "Daten wurden neu geladen.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
		// Unlike the settings screen, only the dialog closes here and the overview stays open.
		assertFalse(overview.isFinishing());
		assertEquals(Arrays.asList("login", "overview"), requestNames());
	}

	// ----- push notifications -----

	@Test
	public void openedPushShowsItsTextAndItsActionOpensTheQuickEntry() throws Exception {
		loginAs("anna", "anna2026");
		// The JSON is the notification's additional data; each key fills one part of the info
		// screen.
		PushNotificationInfoActivity info = openPush(new JSONObject().put("headline", "Neue Woche").put("text", "Trag deine Kilometer ein!")
				.put("action", "enterKm").put("actionButtonLabel", "Jetzt eintragen").put("moreInfoUrl", WEB + "info"));
		assertEquals("Neue Woche", visibleText(info, R.id.genericInfoHeadline));
		assertEquals("Trag deine Kilometer ein!", visibleText(info, R.id.genericInfoText));
		// The more-info button shows because moreInfoUrl is set.
		visibleView(info, R.id.genericInfoMoreInfoButton);
		Button action = (Button) visibleView(info, R.id.genericInfoActionButton);
		assertEquals("Jetzt eintragen", action.getText().toString());

		// enterKm finishes the info screen and opens the overview, which shows the quick-entry
		// dialog.
		action.performClick();
		assertTrue(info.isFinishing());
		openStartedActivity(info, MyAccountActivity.class);
		latestAlertDialog("Kilometer eintragen");
	}

	@Test
	public void pushActionsOpenTheirScreensAfterLoginWhenLoggedOut() throws Exception {
		// logged out: Back only closes the screen; the action starts the app's login screen, after the login the RZA screen opens
		PushNotificationInfoActivity info = openPush(new JSONObject().put("action", "createRzaEntry"));
		// Back while logged out finishes the info screen and starts nothing.
		info.onBackPressed();
		assertTrue(info.isFinishing());
		assertNull(shadowOf(info).getNextStartedActivity());
		info = openPush(new JSONObject().put("text", "Heute mit dem Rad zur Arbeit?").put("action", "createRzaEntry"));
		// With no headline or actionButtonLabel, the screen falls back to "Info" and "OK".
		assertEquals("Info", text(info.findViewById(R.id.genericInfoHeadline)));
		assertEquals("OK", text(info.findViewById(R.id.genericInfoActionButton)));
		info.findViewById(R.id.genericInfoActionButton).performClick();
		// No session yet, so the action starts the login screen first; the pending action then
		// opens RzaActivity after the login instead of the overview.
		MainActivity login = openStartedActivity(info, MainActivity.class);
		typeLogin(login, "anna", "anna2026");
		openStartedActivity(login, RzaActivity.class);

		// logged in: the RZA screen at once; "signup" shows its page with the token on the overview
		info = openPush(new JSONObject().put("action", "createRzaEntry"));
		info.findViewById(R.id.genericInfoActionButton).performClick();
		openStartedActivity(info, RzaActivity.class);
		// The signup action opens the overview, which shows actionUrl with the token in the web
		// view dialog.
		info = openPush(new JSONObject().put("action", "signup").put("actionButtonLabel", "Anmelden").put("actionUrl", WEB + "signup"));
		info.findViewById(R.id.genericInfoActionButton).performClick();
		openStartedActivity(info, MyAccountActivity.class);
		dialogWebView("Anmelden", WEB + "signup?t=token-anna");

		// without an action only the more-info page, whose closing also closes the screen
		info = openPush(new JSONObject().put("moreInfoUrl", WEB + "info"));
		// Without an action the action button is GONE and only more-info is offered.
		assertEquals(android.view.View.GONE, info.findViewById(R.id.genericInfoActionButton).getVisibility());
		info.findViewById(R.id.genericInfoMoreInfoButton).performClick();
		dialogWebView("Mehr Infos", WEB + "info");
		// Closing the more-info dialog also finishes the info screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.webViewDialogCloseButton).performClick();
		assertTrue(info.isFinishing());
	}

	// ----- version check, crash and log reports -----

	@Test
	public void newerAppVersionAfterLoginOffersTheStorePage() {
		// 124 is above the app's own version code (123, per the later step), so the login answer
		// makes the app show the update hint.
		ContestBackend.setLatestVersionCode("T", 124);
		Activity overview = loginAs("anna", "anna2026");
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Eine neue Version der App ist verfügbar.", shadowOf(hint).getMessage().toString());
		Button update = hint.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Jetzt aktualisieren", update.getText().toString());
		update.performClick();
		// Runs the click's queued work so that the store intent is actually started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(overview).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.welsalia.fahrradwettbewerb.tirol", store.getDataString());

		// the app's own version code: the next (automatic) login says nothing
		ContestBackend.setLatestVersionCode("T", 123);
		// Dialogs shown before this point are counted, so the loop below only checks the dialogs
		// opened by the second login.
		int dialogs = ShadowDialog.getShownDialogs().size();
		openStartedActivity(openLoginScreen(), MyAccountActivity.class);
		// Every dialog opened since then is closed again, so no update hint stays on screen.
		for (Dialog shown : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
			assertFalse(shown.isShowing());
		}
	}

	@Test
	public void failedLoginCallIsSentAsCrashReport() {
		// Every call to the login path fails; the report below shows an HTTP 500.
		ContestBackend.failPaths("/dashboard/api/login");
		MainActivity login = openLoginScreen();
		typeLogin(login, "anna", "anna2026");
		// The login button is enabled again once the app has given up on the failed call.
		waitUntil("login given up", () -> login.findViewById(R.id.loginButton).isEnabled());
		assertEquals("Die Verbindung zum Server ist fehlgeschlagen.", ShadowToast.getTextOfLatestToast());
		// ACRA sends from its sender service (process ":acra"), started here with the scheduled job's extras
		for (JobInfo job : login.getSystemService(JobScheduler.class).getAllPendingJobs()) {
			Robolectric.buildService(LegacySenderService.class, new Intent().putExtras(new Bundle(job.getExtras()))).create().startCommand(0, 1);
		}
		waitUntil("crash report", () -> !ContestBackend.getCrashReports().isEmpty());
		String report = ContestBackend.getCrashReports().get(0);
		// The report is JSON, which escapes slashes, hence the \/ in the expected URL.
		assertTrue(report, report.contains("Server returned HTTP response code: 500 for URL: https:\\/\\/cycling-contest.example\\/dashboard\\/api\\/login"));
		assertTrue(report, report.contains("\"PACKAGE_NAME\":\"com.welsalia.fahrradwettbewerb.tirol\""));

		// a failure whose cause has no message (a timeout, say) is handled the same way
		BackendResponse timedOut = new BackendResponse();
		timedOut.setCallType(CallType.LOGIN);
		timedOut.setExceptionWasThrown(true);
		timedOut.setThrowable(new BackendCallFailedException("POST request failed!", new SocketTimeoutException()));
		// Resets the toasts, so the check below sees the toast from this call and not the
		// identical toast from the earlier failure.
		ShadowToast.reset();
		// handleResponse is called directly with a hand-built LOGIN response whose throwable is a
		// BackendCallFailedException wrapping a timeout.
		new Controller(login.getApplication()).handleResponse(timedOut, login);
		assertEquals("Die Verbindung zum Server ist fehlgeschlagen.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedPoiDataDownloadIsLoggedToTheServer() {
		// Makes the file downloads of challenge 1, route 2 fail, so the app logs the failure to
		// the server.
		ContestBackend.failPaths("/poi/1/2/");
		loginAs("anna", "anna2026");
		// The download and the log calls run in the background, so the test waits until the log
		// holds three lines.
		waitUntil("log lines", () -> ContestBackend.getLogLines().size() == 3);
		assertTrue(ContestBackend.getLogLines().contains("{\"username\":\"anna\",\"message\":\"anna | failed to fetch POI\\/route data from json files"
				+ " for route id #2 | file loading failed: https:\\/\\/cycling-contest.example\\/poi\\/1\\/2\\/route.json\"}"));
	}

	// ----- navigation and logout -----

	@Test
	public void drawerListsTheScreensAndEachEntryOpensItsScreen() {
		Activity overview = loginAs("anna", "anna2026");
		// the action bar's drawer button opens the drawer and closes it again
		DrawerLayout drawerLayout = overview.findViewById(R.id.drawer_layout);
		// Each tap is followed by a second of drawn frames, so the drawer has finished opening or
		// closing before the check.
		tapDrawerButton(overview);
		assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
		tapDrawerButton(overview);
		// isDrawerVisible is false only once the drawer has fully slid out, a stricter check than
		// !isDrawerOpen.
		assertFalse(drawerLayout.isDrawerVisible(GravityCompat.START));
		assertEquals(Arrays.asList("Kilometer eintragen", "Timeline", "Mein Konto", "Passathon Tirol", "Energie-Sammelspaß", "Radl zur Arbeit",
				"Freundschaftsrennen", "Teamrennen", "Ziele", "Challenges", "Einstellungen", "Sponsoren", "Abmelden"), drawerTitles(overview));
		// Each row holds the entry title, the activity it must start and, for the POI challenges,
		// the expected challengeId extra.
		Object[][] screens = {{"Kilometer eintragen", RecordActivity.class}, {"Timeline", TimelineActivity.class},
				{"Passathon Tirol", PassathonActivity.class, 1}, {"Energie-Sammelspaß", CollectingFunActivity.class, 2},
				{"Radl zur Arbeit", RzaActivity.class}, {"Freundschaftsrennen", RankingsActivity.class},
				{"Teamrennen", TeamRacesActivity.class}, {"Ziele", GoalsActivity.class}, {"Sponsoren", SponsorsActivity.class}};
		for (Object[] screen : screens) {
			clickDrawerEntry(overview, (String) screen[0]);
			Intent next = startedIntent(overview, (Class<?>) screen[1]);
			// Rows without a third element expect -1, the default that means no extra was set;
			// "Passathon Tirol" expects 1.
			assertEquals(screen.length > 2 ? screen[2] : -1, next.getIntExtra("challengeId", -1));
		}
		// The overview finishes when it starts another screen from the drawer.
		assertTrue(overview.isFinishing());
	}

	@Test
	public void drawerAndActionBarFollowTheServersModulesAndFlags() {
		ContestBackend.changeSeed(FEW_MODULES);
		ActivityController<MainActivity> login = Robolectric.buildActivity(MainActivity.class).setup();
		typeLogin(login.get(), "ben", "ben2026");
		Activity overview = openStartedActivity(login.get(), MyAccountActivity.class);
		// Only the modules enabled in FEW_MODULES and its weather tool and challenges page appear,
		// in this order.
		assertEquals(Arrays.asList("Kilometer eintragen", "Timeline", "Mein Konto", "Wetterdienst", "Meine Challenges", "Einstellungen",
				"Sponsoren", "Abmelden"), drawerTitles(overview));
		// With this seed the record quick action is hidden, while the enter-km action stays
		// visible.
		assertFalse(shadowOf(overview).getOptionsMenu().findItem(R.id.quickActionRecordButton).isVisible());
		assertTrue(shadowOf(overview).getOptionsMenu().findItem(R.id.quickActionEnterKmButton).isVisible());
	}

	@Test
	public void actionBarOpensTrackingAndQuickEntryAndBackFollowsTheRules() {
		Activity overview = loginAs("anna", "anna2026");
		// The enter-km action opens its dialog in place and starts no activity.
		shadowOf(overview).clickMenuItem(R.id.quickActionEnterKmButton);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(overview).getNextStartedActivity());
		// The record action starts RecordActivity and leaves "startTracking" in StateHolder for
		// RecordActivity to act on when it resumes.
		shadowOf(overview).clickMenuItem(R.id.quickActionRecordButton);
		startedIntent(overview, RecordActivity.class);
		assertEquals("startTracking", StateHolder.getState().actionToPerformWhenResumingRecordActivity);
		assertTrue(overview.isFinishing());

		// Back on the overview goes to the timeline; on the timeline it leaves the app's screens
		overview = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		overview.onBackPressed();
		// Back on the overview starts the timeline.
		TimelineActivity timeline = openStartedActivity(overview, TimelineActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the intents the timeline starts on its own, so the null check after Back only
		// sees what Back starts.
		while (shadowOf(timeline).getNextStartedActivity() != null) {
			// the permission requests the timeline starts
		}
		timeline.onBackPressed();
		assertTrue(timeline.isFinishing());
		assertNull(shadowOf(timeline).getNextStartedActivity());

		// the timeline's enter-km action opens the overview with the quick entry
		timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		// On the timeline, the enter-km action finishes the timeline and opens the overview, which
		// shows the quick-entry dialog.
		shadowOf(timeline).clickMenuItem(R.id.quickActionEnterKmButton);
		assertTrue(timeline.isFinishing());
		openStartedActivity(timeline, MyAccountActivity.class);
		latestAlertDialog("Kilometer eintragen");
	}

	@Test
	public void logoutFromTheDrawerEndsTheSessionForGood() {
		MainActivity login = openLoginScreen();
		typeLogin(login, "anna", "anna2026");
		ActivityController<MyAccountActivity> overview = startedActivityController(login, MyAccountActivity.class);
		// A cookie that a page set; logout must remove it from CookieManager as well.
		CookieManager.getInstance().setCookie("https://cycling-contest.example", "fw_login=from-a-page");
		clickDrawerEntry(overview.get(), "Abmelden");
		// Logout clears the stored login cookie in StateHolder.
		assertNull(StateHolder.getState().loginCookieValue);
		assertNull(CookieManager.getInstance().getCookie("https://cycling-contest.example"));
		assertLoginScreenWithoutAutomaticLogin(overview, "login");
	}

	@Test
	public void rejectedSessionLogsTheUserOut() {
		MainActivity login = openLoginScreen();
		typeLogin(login, "anna", "anna2026");
		ActivityController<MyAccountActivity> overview = startedActivityController(login, MyAccountActivity.class);
		// The reset comes before the refresh, so the refresh's overview call is the only request
		// logged since then, and the session the app sends is rejected.
		ContestBackend.reset();
		overview.get().findViewById(R.id.refreshButton).performClick();
		assertLoginScreenWithoutAutomaticLogin(overview, "overview");
	}

	// ----- helpers -----

	/**
	 * The login screen that the screen starts opens after that screen paused (and saved the State),
	 * and waits for the user: no automatic login. The API calls made since the reset are expected.
	 */
	private static void assertLoginScreenWithoutAutomaticLogin(ActivityController<? extends Activity> from, String... calls) {
		// The screen must have started the login screen and be finishing.
		Intent next = startedIntent(from.get(), MainActivity.class);
		assertTrue(from.get().isFinishing());
		from.pause();
		// The new login screen is built from the intent the logout started.
		MainActivity login = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Runs any pending work, so an automatic login would already have disabled the button.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		assertEquals("Passwort", ((TextView) login.findViewById(R.id.passwordField)).getHint().toString());
		// The user name stays filled in for the next login.
		assertEquals("anna", text(login.findViewById(R.id.usernameField)));
		// The call names since the reset must match exactly and in order.
		assertEquals(Arrays.asList(calls), requestNames());
	}

	/**
	 * Each logged request starts with its call name and a space, so the name is the text before
	 * the first space; an entry without a space would make substring throw.
	 */
	private static List<String> requestNames() {
		List<String> names = new ArrayList<String>();
		for (String request : ContestBackend.getRequests()) {
			// Banner requests are skipped, so a login followed by an overview call gives [login,
			// overview] however often the banner was fetched.
			if (!request.startsWith("getSponsorsBanner")) {
				names.add(request.substring(0, request.indexOf(' ')));
			}
		}
		return names;
	}

	/** Taps the action bar's drawer button, then draws the frames of a second, in which the drawer slides. */
	private static void tapDrawerButton(Activity activity) {
		// android.R.id.home is the action bar's drawer toggle.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		View screen = activity.getWindow().getDecorView();
		// The canvas has the decor view's size; drawing each frame is what moves the drawer's
		// slide animation forward.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms make 960 ms, about one second.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(canvas);
		}
	}

	/** Opens a notification through the handler MyApplication gave OneSignal, then the screen it starts. */
	private static PushNotificationInfoActivity openPush(final JSONObject data) throws Exception {
		// The handler is a private static field of OneSignal, so it is read by reflection with a
		// null target.
		Field handler = OneSignal.class.getDeclaredField("notificationOpenedHandler");
		handler.setAccessible(true);
		((OneSignal.OSNotificationOpenedHandler) handler.get(null)).notificationOpened(new OSNotificationOpenedResult(new OSNotification() {
			// Only getAdditionalData is overridden; it returns the data the app reads. The
			// result's action argument is null.
			@Override
			public JSONObject getAdditionalData() {
				return data;
			}
		}, null));
		// The handler starts the info screen from the application context, so the intent is taken
		// from there.
		return openStartedActivity(RuntimeEnvironment.getApplication(), PushNotificationInfoActivity.class);
	}

	/** The web view of the dialog shown last, which has the title and loaded the URL. */
	private static WebView dialogWebView(String title, String url) {
		// Checks the dialog shown last, which must still be showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, text(dialog.findViewById(R.id.webViewDialogTitle)));
		WebView webView = dialog.findViewById(R.id.webView);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" FW-APP-Android-WebView-com.welsalia.fahrradwettbewerb.tirol"));
		return webView;
	}

	/** Calls the page's bridge as a WebView does: on its own looper thread, not the UI thread. */
	private static void callBridge(WebView webView, final Consumer<WebAppInterface> call) throws InterruptedException {
		// Finds the object registered under the bridge name the pages call; null means the page
		// has no bridge.
		final WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface(WebAppInterface.JS_APP_INTERFACE_NAME);
		assertNotNull(bridge);
		// A one-element array carries a throwable out of the lambda running on the other thread.
		final Throwable[] failure = new Throwable[1];
		HandlerThread thread = new HandlerThread("JavaBridge");
		thread.start();
		new Handler(thread.getLooper()).post(() -> {
			try {
				call.accept(bridge);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		// quitSafely lets the posted call finish before the looper stops; join waits for that, so
		// the bridge call is complete when the method returns.
		thread.quitSafely();
		thread.join();
		if (failure[0] != null) {
			// A failure on the bridge thread is rethrown here, so it fails the test instead of
			// being lost on that thread.
			throw new AssertionError(failure[0]);
		}
	}
}
