package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.tirol.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.function.BooleanSupplier;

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
	 * ACRA's crash handler ends the JVM on an uncaught exception. Threads that a finished test left
	 * running must not take the other tests with them.
	 */
	@After
	public void removeTheCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(null);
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

	/** Waits until the activity starts the expected screen, then creates and shows that screen. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openStartedActivity(Activity from, Class<T> expected) {
		final Intent[] next = new Intent[1];
		waitUntil("start of " + expected.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}

	public static View visibleView(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view;
	}
}
