package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.tirol.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import contestbackend.ContestBackend;

/**
 * Shared set-up for the app's tests: the stand-in backend runs with its fresh seed, the app starts
 * without a saved state, and helpers drive screens the way a user would.
 */
@RunWith(RobolectricTestRunner.class)
// Conscrypt as the first security provider breaks the JDK's TLS, which the app's HttpClient uses.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestSupport {

	@Before
	public void startWithFreshBackendAndState() {
		ContestBackend.start();
		ContestBackend.reset();
		StateHolder.setState(null);
	}

	/**
	 * Backend calls still in flight (and the calls their answers start) finish within the test, so
	 * that no answer reaches the next test's state. ACRA's crash handler ends the JVM on an uncaught
	 * exception: threads that a finished test left running must not take the other tests with them.
	 */
	@After
	public void finishTheBackendCallsAndRemoveTheCrashHandler() {
		try {
			for (int round = 0; round < 3; round++) {
				CountDownLatch queuedBefore = new CountDownLatch(1);
				AsyncTask.SERIAL_EXECUTOR.execute(queuedBefore::countDown);
				waitUntil("the backend calls in flight", () -> queuedBefore.getCount() == 0);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	/** Runs the main looper until the condition holds; backend calls run on real threads meanwhile. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static MainActivity openLoginScreen() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Types the user's name and password on the login screen and presses the login button. */
	public static void typeLogin(MainActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.usernameField)).setText(username);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	/** Logs in through the login screen and opens the screen the app starts after the login. */
	public static Activity loginAs(String username, String password) {
		MainActivity login = openLoginScreen();
		typeLogin(login, username, password);
		return openStartedActivity(login, MyAccountActivity.class);
	}

	/** Logs out from the screen's drawer and opens the login screen that the logout starts. */
	public static MainActivity logOut(Activity from) {
		clickDrawerEntry(from, "Abmelden");
		return openStartedActivity(from, MainActivity.class);
	}

	/** Waits until the activity (or, for the application, the app) starts a screen, which must be the expected one. */
	public static Intent startedIntent(Context from, Class<?> expected) {
		final Intent[] next = new Intent[1];
		waitUntil("start of " + expected.getSimpleName(), () -> (next[0] = from instanceof Activity
				? shadowOf((Activity) from).getNextStartedActivity() : shadowOf((Application) from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** As openStartedActivity, but gives the screen's controller, to pause, stop or resume it. */
	public static <T extends Activity> ActivityController<T> startedActivityController(Context from, Class<T> expected) {
		return Robolectric.buildActivity(expected, startedIntent(from, expected)).setup();
	}

	/** Waits until the activity (or the app) starts the expected screen, then creates and shows that screen. */
	public static <T extends Activity> T openStartedActivity(Context from, Class<T> expected) {
		return startedActivityController(from, expected).get();
	}

	/** The titles of the drawer's entries, top to bottom. */
	public static List<String> drawerTitles(Activity activity) {
		ListAdapter drawer = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < drawer.getCount(); i++) {
			titles.add(((DrawerMenuEntry) drawer.getItem(i)).getTitle());
		}
		return titles;
	}

	/** Taps the drawer entry with the title, as the user does after opening the drawer. */
	public static void clickDrawerEntry(Activity activity, String title) {
		ListView drawer = activity.findViewById(R.id.left_drawer);
		int position = drawerTitles(activity).indexOf(title);
		assertTrue("no drawer entry " + title, position >= 0);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the drawer entry with the title and shows the screen it starts. */
	public static <T extends Activity> T openFromDrawer(Activity from, String title, Class<T> expected) {
		clickDrawerEntry(from, title);
		return openStartedActivity(from, expected);
	}

	public static View visibleView(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view;
	}

	/** The text that the text view (label, button, field) shows. */
	public static String text(View textView) {
		return ((TextView) textView).getText().toString();
	}

	/** The text of the text view with the id within the parent: a list row, a dialog's window, a screen's content. */
	public static String text(View parent, int id) {
		View view = parent.findViewById(id);
		assertNotNull(view);
		return text(view);
	}

	/** The text of the screen's view with the id, which must be visible. */
	public static String visibleText(Activity activity, int id) {
		return text(visibleView(activity, id));
	}

	/** The dialog shown last, once it is an alert dialog showing the title. */
	public static AlertDialog latestAlertDialog(String title) {
		waitUntil(title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses the dialog's button; dialog buttons act through a posted message, which is run. */
	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The requests of the API call with the name that the stand-in backend received, oldest first. */
	public static List<String> requests(String name) {
		return ContestBackend.getRequests().stream().filter(r -> r.startsWith(name + " ")).collect(Collectors.toList());
	}
}
