/*
 * Robolectric tests for the sponsors page and the login screen's sponsor banner. The page is
 * reached while logged in through the drawer, or logged out through the banner. sponsorsList waits
 * until both rows and their logos are present. The last test covers the image cache: images sit in
 * the app's files directory under the SHA-1 of their URL plus ".png". Cached files replaced with
 * other pictures must be what a restart shows, and an empty cached file must lead to a fresh
 * download.
 */
package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.welsalia.fahrradwettbewerb.library.backend.HttpClient;
import com.welsalia.fahrradwettbewerb.library.util.SimpleSHA1;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.tirol.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

public class SponsorsTest extends AppTestSupport {

	/**
	 * Image URLs whose hashes name their cache files through cached(). The banner downloaded from
	 * here is 320 pixels wide.
	 */
	static final String BANNER = "https://cycling-contest.example/img/banner-320x50.png";
	static final String LOGO = "https://cycling-contest.example/img/sponsor-land-tirol.png";

	@Test
	public void sponsorsPageFromTheDrawerShowsLogosAndLinks() {
		SponsorsActivity sponsors = openFromDrawer(loginAs("anna", "anna2026"), "Sponsoren", SponsorsActivity.class);
		ViewGroup list = sponsorsList(sponsors);
		assertEquals("Land Tirol", text(list.getChildAt(0), R.id.sponsorLabel));
		assertEquals("Klimabündnis Tirol", text(list.getChildAt(1), R.id.sponsorLabel));
		// Logged in, the page gets a drawer with an adapter.
		assertNotNull(((ListView) sponsors.findViewById(R.id.left_drawer)).getAdapter());

		// Tapping a logo hands the sponsor link to a browser through ACTION_VIEW.
		list.getChildAt(0).findViewById(R.id.sponsorImage).performClick();
		Intent browser = shadowOf(sponsors).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://cycling-contest.example/web/sponsor/land-tirol", browser.getDataString());
		// Tapping a label instead loads the link in the app's own web-view dialog.
		list.getChildAt(1).findViewById(R.id.sponsorLabel).performClick();
		assertEquals("https://cycling-contest.example/web/sponsor/klimabuendnis",
				shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void bannerOnTheLoginScreenOpensTheSponsorsPageLoggedOut() {
		MainActivity login = openLoginScreen();
		ImageView banner = login.findViewById(R.id.sponsorsBanner);
		// The banner loads asynchronously, and its URL is kept in the State.
		waitUntil("the banner", () -> banner.getDrawable() != null);
		assertEquals(BANNER, StateHolder.getState().lastSponsorsBannerUrl);
		assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

		banner.performClick();
		SponsorsActivity sponsors = openStartedActivity(login, SponsorsActivity.class);
		assertEquals(2, sponsorsList(sponsors).getChildCount());
		// Reached logged out, the page's drawer has no adapter.
		assertNull(((ListView) sponsors.findViewById(R.id.left_drawer)).getAdapter());
	}

	@Test
	public void secondStartShowsBannerAndLogosFromTheImageCache() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		ImageView banner = first.get().findViewById(R.id.sponsorsBanner);
		waitUntil("the banner", () -> banner.getDrawable() != null);
		// Visiting the page makes the first start download and cache the logos as well as the
		// banner.
		banner.performClick();
		sponsorsList(openStartedActivity(first.get(), SponsorsActivity.class));
		first.pause().stop().destroy();

		// Other pictures in the cached files: a second start must show these, not fetch the originals again.
		File bannerFile = cached(first.get(), BANNER), logoFile = cached(first.get(), LOGO);
		// Overwrites the cached files with different images served by the test backend.
		HttpClient client = new HttpClient();
		client.sendGetRequestAndSaveResponseToFile(new URL("https://cycling-contest.example/img/cached-40x20.png"), bannerFile, true);
		client.sendGetRequestAndSaveResponseToFile(new URL("https://cycling-contest.example/img/cached-logo.png"), logoFile, true);
		// Kept to show later that the logo file was not rewritten.
		byte[] logoBytes = Files.readAllBytes(logoFile.toPath());

		// Dropping the State imitates a new process. After create alone, the State already holds
		// the last banner URL again.
		StateHolder.setState(null);
		ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(BANNER, StateHolder.getState().lastSponsorsBannerUrl);
		MainActivity second = restarted.start().postCreate(null).resume().visible().get();
		ImageView secondBanner = second.findViewById(R.id.sponsorsBanner);
		waitUntil("the cached banner", () -> secondBanner.getDrawable() != null);
		// A width of 40 instead of 320 proves the cached file was shown.
		assertEquals(40, ((BitmapDrawable) secondBanner.getDrawable()).getBitmap().getWidth());
		secondBanner.performClick();
		ViewGroup list = sponsorsList(openStartedActivity(second, SponsorsActivity.class));
		ImageView logo = list.getChildAt(0).findViewById(R.id.sponsorImage);
		waitUntil("the cached logo", () -> logo.getDrawable() != null);
		// Unchanged bytes show the logo was read from the cache, not downloaded over it.
		assertArrayEquals(logoBytes, Files.readAllBytes(logoFile.toPath()));

		// An empty cached file counts as missing: the banner is fetched again.
		Files.write(bannerFile.toPath(), new byte[0]);
		ImageView third = openLoginScreen().findViewById(R.id.sponsorsBanner);
		waitUntil("the fetched banner", () -> third.getDrawable() != null);
		// The original banner is back, at 320 pixels.
		assertEquals(320, ((BitmapDrawable) third.getDrawable()).getBitmap().getWidth());
	}

	/** Waits until the sponsors page has its list and every logo is shown. */
	static ViewGroup sponsorsList(SponsorsActivity sponsors) {
		// Returns only once the list has exactly two rows and both logos are drawn.
		ViewGroup list = sponsors.findViewById(R.id.sponsorsListContainer);
		waitUntil("the sponsors", () -> list.getChildCount() == 2
				&& ((ImageView) list.getChildAt(0).findViewById(R.id.sponsorImage)).getDrawable() != null
				&& ((ImageView) list.getChildAt(1).findViewById(R.id.sponsorImage)).getDrawable() != null);
		return list;
	}

	static File cached(Activity activity, String url) {
		// Builds the file name the same way the app's cache does. A missing file has length 0, so
		// the assertion requires the file to exist and hold data.
		File file = new File(activity.getFilesDir(), SimpleSHA1.sha1(url) + ".png");
		assertEquals(true, file.length() > 0);
		return file;
	}
}
