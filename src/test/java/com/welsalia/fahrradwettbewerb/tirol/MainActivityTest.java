/*
 * Robolectric test, with native graphics, that opens the login screen, checks its fields, buttons
 * and images, waits for the sponsors banner, and saves a 1080 × 1920 PNG of the screen under
 * target/screens.
 */
package com.welsalia.fahrradwettbewerb.tirol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welsalia.fahrradwettbewerb.library.AppTestSupport;
import com.welsalia.fahrradwettbewerb.library.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its host does: the launcher screen opens against the stand-in backend, and a
 * picture of it is saved as target/screens/login.png. `mvn -q test -Dtest=MainActivityTest` runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestSupport {

	@Test
	public void showsTheLoginScreen() throws Exception {
		MainActivity login = openLoginScreen();
		visibleView(login, R.id.usernameField);
		visibleView(login, R.id.passwordField);
		assertEquals("Anmelden", ((Button) visibleView(login, R.id.loginButton)).getText().toString());
		visibleView(login, R.id.signUpButton);
		visibleView(login, R.id.forgotPasswordButton);
		assertNotNull(((ImageView) visibleView(login, R.id.logoImage)).getDrawable());
		assertNotNull(((ImageView) visibleView(login, R.id.loginBgImage)).getDrawable());
		// The sponsors banner comes from the stand-in backend.
		ImageView banner = (ImageView) login.findViewById(R.id.sponsorsBanner);
		// The banner image loads asynchronously, so the test polls until it has a drawable.
		waitUntil("the sponsors banner", () -> banner.getDrawable() != null);

		View screen = login.getWindow().getDecorView();
		// Exact measure specs fix the picture at 1080 × 1920, whatever size the emulated display
		// has.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		// Drawables jump to their final state, so the picture shows no half-finished state
		// animations.
		screen.jumpDrawablesToCurrentState();
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/screens/login.png");
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect; compress returns
			// false when encoding fails.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
	}
}
