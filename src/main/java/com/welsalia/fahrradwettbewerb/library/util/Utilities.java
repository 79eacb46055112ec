/*
 * Keeps the app's screens working from one shared State held by StateHolder: the lifecycle hooks
 * restore it after a process restart and save it on pause, and many helpers read it through
 * StateHolder instead of taking it as a parameter. The POI challenge helpers depend on
 * processPoiChallengesData having stored the challenge config, since level, name and icon lookups
 * all go through getChallengeConfigForId and fall back to defaults or zero when it finds nothing.
 * Found POIs are identified by their coordinates rounded to five decimals, so GeoJSON features,
 * stored ids and map pins meet through location2Id. Blocking work (geocoding, log upload) runs on
 * new threads and returns through runOnUiThread, while the map dialog drives the screen's camera
 * and POI search through a one-second timer and hook setters that are cleared on dismiss.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welsalia.fahrradwettbewerb.library.AbstractLoginActivity;
import com.welsalia.fahrradwettbewerb.library.Config;
import com.welsalia.fahrradwettbewerb.library.Constants;
import com.welsalia.fahrradwettbewerb.library.Controller;
import com.welsalia.fahrradwettbewerb.library.DrawerMenuAdapter;
import com.welsalia.fahrradwettbewerb.library.DrawerMenuEntry;
import com.welsalia.fahrradwettbewerb.library.MyAccountActivity;
import com.welsalia.fahrradwettbewerb.library.MyApplication;
import com.welsalia.fahrradwettbewerb.library.POIType;
import com.welsalia.fahrradwettbewerb.library.R;
import com.welsalia.fahrradwettbewerb.library.State;
import com.welsalia.fahrradwettbewerb.library.WebViewActivity;
import com.welsalia.fahrradwettbewerb.library.backend.HttpClient;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welsalia.fahrradwettbewerb.library.DatePickerFragmentForZaehlerwechsel;
import com.welsalia.fahrradwettbewerb.library.backend.TimelineEvent;
import java.text.ParseException;
import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import androidx.core.app.NotificationCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPointStyle;
import com.welsalia.fahrradwettbewerb.library.CollectingFunActivity;
import com.welsalia.fahrradwettbewerb.library.GenericPOISearchThread;
import com.welsalia.fahrradwettbewerb.library.Ghettoblaster;
import com.welsalia.fahrradwettbewerb.library.LocationUpdateReceiver;
import com.welsalia.fahrradwettbewerb.library.MotherOfAllActivities;
import com.welsalia.fahrradwettbewerb.library.POI;
import com.welsalia.fahrradwettbewerb.library.POIChallengeActivity;
import com.welsalia.fahrradwettbewerb.library.POIChallengeData;
import com.welsalia.fahrradwettbewerb.library.POICollectionPOIsAdapter;
import com.welsalia.fahrradwettbewerb.library.POICollectionRoutesAdapter;
import com.welsalia.fahrradwettbewerb.library.POIRoute;
import com.welsalia.fahrradwettbewerb.library.POISearchFeedbackReceiverActivity;
import com.welsalia.fahrradwettbewerb.library.PassathonActivity;
import com.welsalia.fahrradwettbewerb.library.RecordActivity;
import com.welsalia.fahrradwettbewerb.library.TimelineActivity;
import com.welsalia.fahrradwettbewerb.library.backend.POIChallenge;
import com.welsalia.fahrradwettbewerb.library.backend.RouteDetails;
import org.json.JSONException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static helpers shared by all screens: activity lifecycle hooks and the drawer, state persistence
 * and the found-POI store, network plumbing, number and date formatting, small UI helpers, the RZA
 * date rules, notification channels, dialogs and web views, location and permissions, and the POI
 * challenges' logic.
 */
public class Utilities {

	private static final Logger logger = Logger.getLogger(Utilities.class);

	/**
	 * Target of sendLogMsgToServer's JSON posts.
	 */
	private static final String LOG_RECEIVER_URL = "https://reports.example/Projects/Fahrradwettbewerb/logReceiver.php?staging=live";

	/**
	 * Store page prefix; finishLoginActivityAndStartPostLoginActivity appends the package name,
	 * e.g. a package a.b gives this prefix followed by a.b.
	 */
	private static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * Guards both found-POI maps of the State: getIdsOfUser and putIdsOfUser hold it for every
	 * lookup, copy and insert, so a tracking thread and the UI thread do not see a half-updated
	 * map through them.
	 */
	private static final Object POI_IDS_LOCK = new Object();


	// ----- activity lifecycle, drawer, login bootstrap -----

	public static void createActivity(Activity activity) {
		// Create and resume both only repeat the restore check, so a screen recreated after the
		// process was killed gets its State, AppConfig and variant back before it reads them.
		restoreMissingData(activity);
	}

	public static void resumeActivity(Activity activity) {
		restoreMissingData(activity);
	}

	/**
	 * Persists the state. None of the three screens that pass stopServices=true starts a service,
	 * so the flag needs no further action.
	 */
	public static void pauseActivity(Activity activity, boolean stopServices) {
		// Skipped while no State is held, so the empty throw-away State handed out by StateHolder
		// never overwrites what was persisted.
		if (!stateIsMissing()) {
			StatePersister.saveState(activity.getApplication(), Constants.KEY_APP_PREFS);
		}
	}

	public static void destroyActivity() {
		logger.i("activity destroyed");
	}

	public static void makeSureWeHaveAllData(AbstractLoginActivity loginActivity) {
		// Login screens need the same restore before they read the State.
		restoreMissingData(loginActivity);
	}

	/**
	 * StateHolder hands out a new throw-away State on every call while it holds none.
	 */
	private static boolean stateIsMissing() {
		// A held State is returned twice as the same object, making this false; with none held,
		// the two calls give two different throw-away objects and this is true.
		return StateHolder.getState() != StateHolder.getState();
	}

	/**
	 * After a process restart the State, VariantInfo and AppConfig are gone from memory; they come
	 * back from the persisted State.
	 */
	private static void restoreMissingData(Activity activity) {
		// Restored before the getState() below, so that call returns the restored object and not a
		// throw-away one.
		if (stateIsMissing()) {
			StatePersister.restoreState(activity.getApplication(), Constants.KEY_APP_PREFS);
		}
		State state = StateHolder.getState();
		MyApplication app = (MyApplication) activity.getApplication();
		// A State without variantInfo leaves the log tag and the app's variant untouched.
		if (state.variantInfo != null) {
			Logger.setTag(state.variantInfo.getLogTag());
			app.setVariantInfo(state.variantInfo);
		}
		// An AppConfig already in memory wins; the persisted copy only fills the gap after a
		// restart.
		if (app.getAppConfig() == null && state.appConfig != null) {
			app.setAppConfig(state.appConfig);
		}
	}

	/**
	 * Fills the ListView R.id.left_drawer inside R.id.drawer_layout. Plain and fragment screens
	 * (isFragmentActivity) get the same drawer.
	 */
	public static ActionBarDrawerToggle createDrawerMenu(final Activity activity, State state, boolean isFragmentActivity) {
		final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		final ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		final DrawerMenuAdapter adapter = new DrawerMenuAdapter(activity, state);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Closed before the click is handled, which may finish this activity or put a
				// dialog on top.
				drawerLayout.closeDrawer(drawerList);
				handleDrawerMenuClick(activity, adapter.getItem(position));
			}
		});

		// The toggle is only registered as drawer listener here; the caller gets it back and has
		// to forward syncState and onOptionsItemSelected to it for the home button to open the
		// drawer.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawerOpen, R.string.drawerClose);
		drawerLayout.addDrawerListener(drawerToggle);
		// Only AppCompat screens get the home button shown; other activities still get the toggle
		// but no action bar change.
		if (activity instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
		}
		return drawerToggle;
	}

	private static void handleDrawerMenuClick(Activity activity, DrawerMenuEntry entry) {
		// A null entry does nothing.
		if (entry == null) {
			return;
		}
		State state = StateHolder.getState();
		if (entry.getActivityToStart() != null) {
			// An entry without challenge id matches any intent; one with an id matches only when
			// this screen was started with the same challengeId extra (-1 when absent). E.g. a
			// challenge screen showing challenge 3 and an entry of the same class for challenge 5
			// restarts it with 5.
			boolean sameChallenge = entry.getChallengeId() == null
					|| activity.getIntent().getIntExtra("challengeId", -1) == entry.getChallengeId().intValue();
			// Tapping the screen already shown does nothing, so it is not rebuilt.
			if (activity.getClass() == entry.getActivityToStart() && sameChallenge) {
				return;
			}
			Intent intent = new Intent(activity, entry.getActivityToStart());
			if (entry.getChallengeId() != null) {
				intent.putExtra("challengeId", entry.getChallengeId().intValue());
			}
			if (entry.getPoiType() != null) {
				// POIType is an enum, so it goes in as a Serializable extra and the target reads
				// it back with getSerializableExtra.
				intent.putExtra("poiType", entry.getPoiType());
			}
			activity.startActivity(intent);
			// Finishing the current screen makes drawer navigation replace screens instead of
			// stacking them, so back does not walk through earlier drawer choices.
			activity.finish();
		} else if (entry.viewSettingsPage()) {
			// The current screen stays below; WebViewActivity reloads the overview when it closes.
			Intent intent = new Intent(activity, WebViewActivity.class);
			// The user API token is appended as query parameter t.
			intent.putExtra("url", state.settingsPageUrl + "?t=" + state.userApiToken);
			intent.putExtra("mode", "executeSynchronousOverviewCallAfterwardsAndClose");
			activity.startActivity(intent);
		} else if (entry.isPerformLogout()) {
			new Controller(activity.getApplication()).processLogout(activity);
		} else if (entry.viewWeatherServicePage()) {
			Utilities.showWebviewDialog(activity, state.weatherServiceUrl, entry.getTitle(), false);
		} else if (entry.viewMyChallengesPage()) {
			// Needs the AppConfig in memory; restoreMissingData puts it back after a restart when
			// a persisted copy exists.
			String url = ((MyApplication) activity.getApplication()).getAppConfig().getWebviews().getChallenges().getUrl();
			Utilities.showWebviewDialog(activity, url + "?t=" + state.userApiToken, entry.getTitle(), false);
		}
	}

	/**
	 * Starts the screen named by state.jumpToActivityAfterLogin (consumed), else the overview page,
	 * and finishes the login screen. A pending post-login message, URL or Play Store hint is shown
	 * on that screen once it is resumed, then cleared.
	 */
	public static void finishLoginActivityAndStartPostLoginActivity(AbstractLoginActivity loginActivity) {
		State state = StateHolder.getState();
		Class<?> target = MyAccountActivity.class;
		// An unknown class name is logged and the overview stays the target; the field is cleared
		// in both cases, so the jump happens only once.
		if (state.jumpToActivityAfterLogin != null) {
			try {
				target = Class.forName(state.jumpToActivityAfterLogin);
			} catch (ClassNotFoundException e) {
				logger.e("unknown post-login activity: " + state.jumpToActivityAfterLogin, e);
			}
			state.jumpToActivityAfterLogin = null;
		}

		// Nothing is scheduled when neither message nor URL is pending, even if postLoginAction or
		// okButtonText is set.
		if (state.postLoginMessage != null || state.postLoginUrl != null) {
			// goToPlayStorePage swaps the URL for this app's store page and the button for the
			// update text; otherwise the server's URL and button text are used, the text falling
			// back to OK.
			boolean goToPlayStore = "goToPlayStorePage".equals(state.postLoginAction);
			String url = goToPlayStore ? PLAY_STORE_URL + loginActivity.getPackageName() : state.postLoginUrl;
			String buttonText = goToPlayStore ? loginActivity.getResources().getString(R.string.updateAppNow)
					: state.okButtonText != null ? state.okButtonText : loginActivity.getResources().getString(R.string.ok);
			showPostLoginInfoWhenResumed(loginActivity.getApplication(), target, state.postLoginMessage, url, buttonText);
		}
		// All four post-login fields are cleared whether or not a dialog was scheduled, and saved
		// at once, so a restored State does not bring the same info back.
		state.postLoginMessage = null;
		state.postLoginUrl = null;
		state.postLoginAction = null;
		state.okButtonText = null;
		explicitlyPersistState(loginActivity);

		logger.i("starting post-login activity: " + target.getName());
		// The target is started before the login screen finishes; the callback registered above
		// then fires on the target's first resume.
		loginActivity.startActivity(new Intent(loginActivity, target));
		loginActivity.finish();
	}

	/**
	 * Like a "force_url" login answer: message and URL give a dialog whose button opens the URL,
	 * a message alone an info dialog, a URL alone a web view dialog.
	 */
	private static void showPostLoginInfoWhenResumed(final Application app, final Class<?> target,
			final String message, final String url, final String buttonText) {
		// Registered on the Application because the target screen does not exist yet; it reacts to
		// the first resume of an instance of target or a subclass and then unregisters, so the
		// info appears once.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				// Resumes of any other screen, including the login screen while it closes, are
				// ignored.
				if (!target.isInstance(activity)) {
					return;
				}
				app.unregisterActivityLifecycleCallbacks(this);
				String title = activity.getResources().getString(R.string.info);
				// When message is null the caller always supplies a URL, so the last branch gets a
				// non-null url.
				if (message != null && url != null) {
					Utilities.showDialogAndStartBrowser(activity, title, message, buttonText, url, true);
				} else if (message != null) {
					Utilities.showGenericInfoDialog(activity, title, message);
				} else {
					Utilities.showWebviewDialog(activity, url, null, false);
				}
			}
			// The other callbacks are required by the interface and do nothing.
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override public void onActivityStarted(Activity activity) {}
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivityStopped(Activity activity) {}
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public void onActivityDestroyed(Activity activity) {}
		});
	}


	// ----- state persistence and the found-POI store -----

	public static void explicitlyPersistState(Activity activity) {
		// Saves at once, with the extra true argument and without pauseActivity's check for a
		// missing State.
		StatePersister.saveState(activity.getApplication(), Constants.KEY_APP_PREFS, true);
	}

	/**
	 * Returns a copy (never null) of the current user's found POI ids of the challenge; callers
	 * change it and hand it back through putFoundPOIIds.
	 */
	public static List<String> getFoundPOIIds(POIType poiType, int challengeId, State state, Application application, FileCache fileCache) {
		// Looks up challengeId, then state.username; any missing level gives an empty list, e.g. a
		// user with no finds in challenge 4 gets an empty list.
		return getIdsOfUser(state.foundPOIIdsPerUsernameAndChallenge, challengeId, state.username);
	}

	public static void putFoundPOIIds(int challengeId, State state, List<String> foundPOIIds) {
		// The returned map is stored back because putIdsOfUser creates a new one when the State
		// had none.
		state.foundPOIIdsPerUsernameAndChallenge = putIdsOfUser(state.foundPOIIdsPerUsernameAndChallenge, challengeId, state.username, foundPOIIds);
	}

	public static List<String> getUnsavedFoundPOIIds(POIType poiType, int challengeId, State state, Application application, FileCache fileCache) {
		// Same lookup on the separate map of finds not yet saved, so one id can be in both lists.
		return getIdsOfUser(state.unsavedFoundPOIIdsPerUsernameAndChallenge, challengeId, state.username);
	}

	public static void putUnsavedFoundPOIIds(int challengeId, State state, List<String> unsavedFoundPOIIds) {
		state.unsavedFoundPOIIdsPerUsernameAndChallenge = putIdsOfUser(state.unsavedFoundPOIIdsPerUsernameAndChallenge, challengeId, state.username, unsavedFoundPOIIds);
	}

	// The tracking service and the UI thread both use these maps.
	private static List<String> getIdsOfUser(Map<Integer, Map<String, List<String>>> map, int challengeId, String username) {
		synchronized (POI_IDS_LOCK) {
			// A missing map, challenge entry or user entry all mean no finds; the int challenge id
			// is boxed to match the Integer keys.
			if (map == null || map.get(challengeId) == null || map.get(challengeId).get(username) == null) {
				return new ArrayList<String>();
			}
			// The copy lets callers edit the list outside the lock without changing the stored
			// one.
			return new ArrayList<String>(map.get(challengeId).get(username));
		}
	}

	private static Map<Integer, Map<String, List<String>>> putIdsOfUser(Map<Integer, Map<String, List<String>>> map, int challengeId, String username, List<String> ids) {
		synchronized (POI_IDS_LOCK) {
			if (map == null) {
				// Created on first use; the caller must keep the returned map, as no State field
				// is set here.
				map = new HashMap<Integer, Map<String, List<String>>>();
			}
			Map<String, List<String>> idsPerUser = map.get(challengeId);
			if (idsPerUser == null) {
				idsPerUser = new HashMap<String, List<String>>();
				map.put(challengeId, idsPerUser);
			}
			// A copy of ids replaces any earlier list of this user and challenge; nothing is
			// merged, so callers pass the full list, e.g. read [a], add b, put [a, b].
			idsPerUser.put(username, new ArrayList<String>(ids));
			return map;
		}
	}


	// ----- network and backend plumbing -----

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		// False when there is no connectivity service or no active network; true only says a
		// network is connected, not that the backend answers.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Copies to EOF and closes both streams, as no caller closes them.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		try {
			// 8 KB chunks keep memory use flat for any stream length.
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 only at end of stream; each chunk is written with the count actually
			// read, since the last one is usually shorter than the buffer.
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			os.flush();
		} finally {
			// The nested finally closes the output even when closing the input throws; an
			// exception from a close replaces any earlier one.
			try {
				is.close();
			} finally {
				os.close();
			}
		}
	}

	/**
	 * Lowercase hex MD5 of key, each value and Config.MD5_SALT, joined with "|"; a null value counts
	 * as "".
	 */
	public static String createSecureHash(String key, String... values) {
		// Built as key|value|...|salt, e.g. key k and values 1 and null give k|1|| followed by the
		// salt.
		StringBuilder text = new StringBuilder(key == null ? "" : key);
		if (values != null) {
			for (String value : values) {
				text.append('|').append(value == null ? "" : value);
			}
		}
		text.append('|').append(Config.MD5_SALT);
		try {
			// The text is hashed as UTF-8; BigInteger with signum 1 reads the 16 digest bytes as a
			// positive number and %032x restores leading zeros, so the result always has 32
			// characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(Constants.CHARSET_UTF8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// Any failure returns the empty string instead of throwing, so callers get an empty
			// hash.
			logger.e("failed to create secure hash!", e);
			return "";
		}
	}

	/**
	 * Posts {"username": ..., "message": ...} to the log receiver on a new thread, so it can be
	 * called from any thread.
	 */
	public static void sendLogMsgToServer(final String msg) {
		// The username is read on the calling thread when the call is made, not when the worker
		// runs.
		final String username = StateHolder.getState().username;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					// A null username or message is sent as an empty string.
					json.put("username", username == null ? "" : username);
					json.put("message", msg == null ? "" : msg);
					HttpClient httpClient = new HttpClient();
					httpClient.sendPostRequest(LOG_RECEIVER_URL, json.toString(), false, null, null, true, true);
				} catch (Throwable t) {
					// Throwable is caught, so a failed report is only logged and the worker thread
					// ends quietly.
					logger.e("failed to send log message to server", t);
				}
			}
		}).start();
	}

	/**
	 * Activity may be null.
	 */
	public static void clearAllCookiesCollectedInWebViews(Activity activity) {
		try {
			// removeAllCookies works asynchronously and gets a null callback here; flush then
			// writes the cookie store to persistent storage.
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} catch (Throwable t) {
			logger.e("failed to clear web view cookies", t);
		}
	}


	// ----- formatting and parsing -----

	/**
	 * Up to two decimals with a decimal comma and no grouping, e.g. 40 gives "40" and 12.345 gives
	 * "12,35". sanitizeFloatString makes it parseable again.
	 */
	public static String getStandardNumberStr(double value) {
		// German symbols give the decimal comma; the pattern 0.## drops trailing zeros and has no
		// grouping, so 1234.5 gives 1234,5 and 3.10 gives 3,1.
		DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.GERMAN));
		// HALF_UP replaces DecimalFormat's default HALF_EVEN, so 0.125 gives 0,13 rather than
		// 0,12.
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(value);
	}

	/**
	 * Rounded, no grouping, e.g. 59.6 gives "60", so Integer.parseInt can read it back.
	 */
	public static String getNoFractionDigitsNumberStr(double value) {
		// Math.round rounds halves towards positive infinity, e.g. 2.5 gives 3 and -2.5 gives -2;
		// its long result can exceed the int range for huge values.
		return String.valueOf(Math.round(value));
	}

	/**
	 * Rounded with German thousands grouping, e.g. 12345.6 gives "12.346".
	 */
	public static String getNoFractionDigitsNumberStrWithGrouping(double value) {
		// %,d with the German locale groups thousands with dots; rounding works as in
		// getNoFractionDigitsNumberStr.
		return String.format(Locale.GERMAN, "%,d", Math.round(value));
	}

	/**
	 * H:MM:SS, e.g. 3723000 gives "1:02:03".
	 */
	public static String getTimeStrForMillis(long millis) {
		long seconds = millis / 1000;
		// Hours are not wrapped at a day, e.g. 90000000 ms gives 25:00:00, and leftover
		// milliseconds are dropped.
		return String.format(Locale.GERMAN, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public static String getDDMMYYYYDate() {
		// Today in the device's time zone, formatted with Constants.DATE_FORMAT_STR, the pattern
		// that dateIsWithin and the meter-change dialog parse.
		return new SimpleDateFormat(Constants.DATE_FORMAT_STR, Locale.GERMAN).format(new Date());
	}

	public static String getHHMMDDMMYYYYTimestamp() {
		// Time of day first, then a space and the date in the same pattern.
		return new SimpleDateFormat("HH:mm " + Constants.DATE_FORMAT_STR, Locale.GERMAN).format(new Date());
	}

	/**
	 * Never null: removes whitespace and turns a decimal comma into a point, e.g. " 12,5" gives
	 * "12.5".
	 */
	public static String sanitizeFloatString(String value) {
		if (value == null) {
			return "";
		}
		// All whitespace goes, inner spaces included, e.g. "1 234,5" gives "1234.5"; the result
		// can still fail to parse.
		return value.replaceAll("\\s", "").replace(',', '.');
	}


	// ----- small UI and graphics helpers -----

	public static float dpToPx(Context context, float dp) {
		// Scales by the screen density, e.g. 10 dp on a density-2.0 screen gives 20 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Largest power of two that keeps both sides at least as large as requested.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// An image already within the requested size keeps 1.
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			// Doubles while half the image, divided by the factor, still reaches both requested
			// sides; e.g. 4000x3000 for 500x500 goes 1, 2, 4 and stops when 1500/4 = 375 falls
			// below 500, so it decodes at 1000x750.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static Drawable bitmapToDrawable(Resources resources, Bitmap bitmap) {
		return new BitmapDrawable(resources, bitmap);
	}

	public static void activateSwitcherButton(MyApplication app, Button button) {
		// The app's button background, white text and the selected flag mark the active switcher;
		// deactivateSwitcherButton reverses all three changes.
		button.setBackgroundResource(app.getButtonBackgroundResourceId());
		button.setTextColor(Color.WHITE);
		button.setSelected(true);
	}

	public static void deactivateSwitcherButton(Button button) {
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setTextColor(Color.LTGRAY);
		button.setSelected(false);
	}


	// ----- RZA ("ride to work") date rules -----

	public static boolean userParticipatesInRzaAndRecordingIsAllowedForDate(Date date) {
		State state = StateHolder.getState();
		// Both the participation flag and the inclusive date range must hold; a date outside the
		// range or an unparsable limit gives false.
		return state.participatesInRZA && dateIsWithin(date, state.rzaStartDate, state.rzaEndDate);
	}

	/**
	 * Modification runs from the start date until rzaModificationPossibleUntilDate (the end date
	 * if that is missing).
	 */
	public static boolean userParticipatesInRzaAndModificationIsAllowedForDate(Date date) {
		State state = StateHolder.getState();
		// A null modification limit falls back to the recording end date, so both checks then
		// agree.
		String until = state.rzaModificationPossibleUntilDate != null ? state.rzaModificationPossibleUntilDate : state.rzaEndDate;
		return state.participatesInRZA && dateIsWithin(date, state.rzaStartDate, until);
	}

	/**
	 * Compares whole days; from and until are inclusive dd.MM.yyyy strings, a blank one sets no
	 * limit.
	 */
	private static boolean dateIsWithin(Date date, String from, String until) {
		try {
			SimpleDateFormat parser = new SimpleDateFormat(Constants.DATE_FORMAT_STR, Locale.GERMAN);
			// Strict parsing, so an impossible day such as a 32nd throws and the date counts as
			// outside instead of rolling into the next month.
			parser.setLenient(false);
			// yyyyMMdd strings sort like the days they stand for, so compareTo compares whole days
			// and the time of day is ignored.
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			String day = dayFormat.format(date);
			// A day before from is outside; the from day itself is inside.
			if (from != null && from.trim().length() > 0 && day.compareTo(dayFormat.format(parser.parse(from.trim()))) < 0) {
				return false;
			}
			// Null or blank until means no upper limit; the until day itself is inside.
			return until == null || until.trim().length() == 0 || day.compareTo(dayFormat.format(parser.parse(until.trim()))) <= 0;
		} catch (Exception e) {
			// Parse errors are logged and count as outside, which blocks recording or changing for
			// that date.
			logger.e("failed to parse RZA dates " + from + " / " + until, e);
			return false;
		}
	}


	// ----- notifications -----

	/**
	 * Creates Constants.NOTIFICATION_CHANNEL_ID_SILENT (no sound) or _NON_SILENT, named after the
	 * app.
	 */
	public static void createNotificationChannel(Context context, String appName, boolean silent) {
		// Channels exist only from Android O; older versions need none, so nothing is done.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		// The id follows silent, so both channels can exist side by side; creating one that exists
		// again updates its name and description but keeps the user's settings.
		NotificationChannel channel = new NotificationChannel(
				silent ? Constants.NOTIFICATION_CHANNEL_ID_SILENT : Constants.NOTIFICATION_CHANNEL_ID_NON_SILENT,
				appName,
				silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(context.getResources().getString(
				silent ? R.string.notificationChannelSilentDescription : R.string.notificationChannelNonSilentDescription));
		if (silent) {
			// The silent channel gets no sound at all.
			channel.setSound(null, null);
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
	}

	// ----- dialogs, web views, location, permissions, Play services -----

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


	private static AlertDialog.Builder builder(Activity activity, String title) {
		// Every dialog here goes through this theme wrapper, so they share one look.
		return new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme)).setTitle(title);
	}

	private static void showRedToast(Activity activity, String text) {
		// The last toast is cancelled first, so error toasts replace each other instead of
		// queuing; the new one is stored for the next call.
		LastToastHolder.cancelLastToast();
		// The text is placed inside HTML to colour it red, so any markup in text is rendered as
		// well.
		Toast toast = Toast.makeText(activity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
		toast.show();
		LastToastHolder.setLastToast(toast);
	}

	public static void showGenericInfoDialog(Activity activity, String title, String text) {
		// OK only closes the dialog.
		builder(activity, title).setMessage(text)
				.setPositiveButton(activity.getResources().getString(R.string.ok), null).show();
	}

	/**
	 * The single button closes the dialog and then calls the handler.
	 */
	public static void showGenericInfoDialog(Activity activity, String title, String text, String buttonText,
			final AlertDialogCloseHandler closeHandler) {
		// Back or a touch outside closes the dialog without calling closeHandler; only the button
		// calls it, and it must not be null.
		builder(activity, title).setMessage(text).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				closeHandler.handleCloseAction();
			}
		}).show();
	}

	/**
	 * Yes/No question. Cancelling the dialog (back key) counts as "No".
	 */
	public static AlertDialog showGenericQuestionDialog(Activity activity, String title, String text,
			final AlertDialogDecisionHandler handler) {
		return questionDialogBuilder(activity, title, text, handler).show();
	}

	/**
	 * Yes/No question with a third, neutral button. Cancelling the dialog counts as "No". The
	 * returned dialog is already shown.
	 */
	public static AlertDialog showGenericQuestionDialog(Activity activity, String title, String text,
			final AlertDialogDecisionHandlerWithNeutralOption handler, String neutralButtonText) {
		// The neutral handler is wrapped into the two-way interface so the shared builder can wire
		// Yes, No and cancel; the neutral button is added on top.
		return questionDialogBuilder(activity, title, text, new AlertDialogDecisionHandler() {
					public void handlePositiveDecision() {
						handler.handlePositiveDecision();
					}
					public void handleNegativeDecision() {
						handler.handleNegativeDecision();
					}
				})
				.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Neutral is separate from No: it never calls handleNegativeDecision, and
						// cancelling never calls handleNeutralDecision.
						handler.handleNeutralDecision();
					}
				}).show();
	}

	private static AlertDialog.Builder questionDialogBuilder(Activity activity, String title, String text,
			final AlertDialogDecisionHandler handler) {
		// Buttons close the dialog by dismissing, not cancelling, so No runs
		// handleNegativeDecision once and the cancel listener only covers back or a touch outside.
		return builder(activity, title).setMessage(text)
				.setPositiveButton(activity.getResources().getString(R.string.dialogYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.handlePositiveDecision();
					}
				})
				.setNegativeButton(activity.getResources().getString(R.string.dialogNo), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.handleNegativeDecision();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						handler.handleNegativeDecision();
					}
				});
	}

	/**
	 * The button opens url in the browser app. With cancelable, a Cancel button is added and the
	 * back key closes the dialog; without it the browser button is the only way out.
	 */
	public static void showDialogAndStartBrowser(final Activity activity, String title, String msg, String buttonText,
			final String url, boolean cancelable) {
		// setCancelable(false) blocks both the back key and a touch outside.
		AlertDialog.Builder b = builder(activity, title).setMessage(msg).setCancelable(cancelable)
				.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before the browser is started, so it is not
						// still open on return.
						dialog.dismiss();
						showWebpageInBrowserApp(activity, url);
					}
				});
		if (cancelable) {
			// A null listener lets Cancel just close the dialog.
			b.setNegativeButton(activity.getResources().getString(R.string.cancel), null);
		}
		b.show();
	}

	public static void showWebpageInBrowserApp(Activity activity, String url) {
		logger.i("opening in browser: " + url);
		// Without any app able to open the URL, startActivity throws ActivityNotFoundException to
		// the caller.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * In-app web view dialog, set up like WebViewActivity. Page JavaScript reaches the app through
	 * WebAppInterface; finishActivityOnClose also applies to the close button.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void showWebviewDialog(final Activity activity, String url, String title, final boolean finishActivityOnClose) {
		final Dialog dialog = new Dialog(activity, R.style.AlertDialogTheme);
		// The no-title feature must be requested before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.webview_dialog);

		TextView titleView = (TextView) dialog.findViewById(R.id.webViewDialogTitle);
		// A null title hides the title view instead of showing an empty one.
		if (title == null) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
		}

		WebView webView = (WebView) dialog.findViewById(R.id.webView);
		// The add-on and package name are appended to the default user agent, which the loaded
		// pages receive with every request.
		webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " "
				+ Constants.CUSTOM_WEB_VIEW_USER_AGENT_ADDON + activity.getPackageName());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Added before the first load, so the page's scripts see the interface from the start.
		webView.addJavascriptInterface(new WebAppInterface(activity, finishActivityOnClose, dialog), WebAppInterface.JS_APP_INTERFACE_NAME);
		// A plain WebChromeClient lets pages show JavaScript alerts and similar dialogs, which a
		// WebView without one ignores.
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			// This older callback reports failures of the main page; the message appears as a
			// toast and the dialog stays open.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, "ERROR: " + description, Toast.LENGTH_LONG).show();
			}
		});

		((Button) dialog.findViewById(R.id.webViewDialogCloseButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// With finishActivityOnClose the screen below closes too.
				if (finishActivityOnClose) {
					activity.finish();
				}
			}
		});

		logger.i("loading URL in webview dialog: " + url);
		webView.loadUrl(url);
		dialog.show();
		// Sized after show() so the dialog fills the screen rather than wrapping its content.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Called on the JavaScript bridge thread: reloads the overview and closes the dialog on the UI
	 * thread.
	 */
	public static void reloadDataAndCloseWebViewDialog(final Activity activity, final Dialog dialog) {
		// Both steps are posted to the UI thread, where dialogs must be dismissed; a null dialog
		// skips the dismiss.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new Controller(activity.getApplication()).getOverviewAsynchronously(activity);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Records a meter change (new reading after a new bike computer) or, when the entry already
	 * has one, deletes it. sRad, date (dd.MM.yyyy) and S_Fahrt default to the event's values,
	 * else to the selected bike and today. The returned dialog is already shown.
	 */
	public static AlertDialog showZaehlerwechselDialog(final Activity activity, final Controller controller,
			boolean hasZaehlerwechsel, Integer sRad, Integer currentMeterValue, String date, TimelineEvent event) {
		final MyApplication app = (MyApplication) activity.getApplication();
		// The bike comes from sRad, else the event, else the bike selected in the State, e.g. sRad
		// null and an event for bike 7 gives 7.
		final int finalSRad = sRad != null ? sRad : (event != null ? event.getS_Rad() : StateHolder.getState().selectedBikeId);
		// The date follows the same order, ending at today.
		final String initialDate = date != null ? date : (event != null ? event.getDatum() : Utilities.getDDMMYYYYDate());
		// S_Fahrt exists only with an event; otherwise null goes to the controller.
		final Integer sFahrt = event != null ? Integer.valueOf(event.getS_Fahrt()) : null;

		final View dialogView = activity.getLayoutInflater().inflate(R.layout.zaehlerwechsel_dialog, null);
		final Button datePickerButton = (Button) dialogView.findViewById(R.id.datePickerButton);
		datePickerButton.setText(initialDate);
		datePickerButton.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(activity.getResources(), app.getDateEntryImgResourceId(), null), null, null, null);
		// Text colours follow the app's background colour.
		datePickerButton.setTextColor(app.getBackgroundColor());
		datePickerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The activity must be a FragmentActivity, or the cast fails when the button is
				// tapped; the picker gets the dialog view it belongs to.
				DatePickerFragmentForZaehlerwechsel fragment = new DatePickerFragmentForZaehlerwechsel();
				fragment.setContainerView(dialogView);
				fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "datePickerForZaehlerwechsel");
			}
		});
		final EditText valueField = (EditText) dialogView.findViewById(R.id.zaehlerwechselValueField);
		valueField.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(activity.getResources(), app.getKmEntryImgResourceId(), null), null, null, null);
		valueField.setTextColor(app.getBackgroundColor());
		// The current meter value, if known, is prefilled.
		if (currentMeterValue != null) {
			valueField.setText(String.valueOf(currentMeterValue));
		}

		final AlertDialog ad = builder(activity, activity.getResources().getString(R.string.zaehlerstandChangeHeadline)).setView(dialogView).create();
		// Null listeners: Cancel just closes, and Save gets its real listener after show().
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), (DialogInterface.OnClickListener) null);
		ad.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.save), (DialogInterface.OnClickListener) null);
		if (hasZaehlerwechsel) {
			// Delete shows only for an existing change; it closes this dialog and asks again, and
			// No just closes the question.
			ad.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(R.string.zaehlerwechselDelete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showGenericQuestionDialog(activity, activity.getResources().getString(R.string.doYouReallyWantToDelete),
							activity.getResources().getString(R.string.doYouReallyWantToDeleteThisEntry), new AlertDialogDecisionHandler() {
								public void handlePositiveDecision() {
									// Deletes by the initial date, bike and S_Fahrt captured
									// above.
									controller.deleteZahlerstandEntryAsynchronously(activity, finalSRad, initialDate, sFahrt);
								}

								public void handleNegativeDecision() {
								}
							});
				}
			});
		}
		ad.show();

		// Set after show() so that invalid input keeps the dialog open.
		ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String valueStr = valueField.getText().toString().trim();
				String dateStr = datePickerButton.getText().toString();
				try {
					// The meter value must be a whole number; decimals, letters or an empty field
					// throw NumberFormatException.
					int value = Integer.parseInt(valueStr);
					// The button text is parsed with Constants.DATE_FORMAT_STR at default
					// leniency.
					Date selectedDate = new SimpleDateFormat(Constants.DATE_FORMAT_STR, Locale.GERMAN).parse(dateStr);
					// Only dates after the current moment are rejected; today passes because its
					// midnight lies before now.
					if (selectedDate.after(new Date())) {
						showRedToast(activity, activity.getResources().getString(R.string.futureDateNotAllowed));
						return;
					}
					// Dismissed only for valid input; the controller then records asynchronously.
					ad.dismiss();
					controller.recordZaehlerstandChangeAsynchronously(activity, finalSRad, value, dateStr, sFahrt);
				} catch (NumberFormatException | ParseException e) {
					// Both parse errors show the same toast with the raw value appended, also when
					// only the date failed.
					showRedToast(activity, activity.getResources().getString(R.string.invalidValue) + valueStr);
				}
			}
		});
		return ad;
	}

	/**
	 * Asks the user to switch on GPS; OK opens the location source settings.
	 */
	public static void showGpsCheckDialog(final Activity activity) {
		LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.gps_check_dialog, null);
		AlertDialog ad = builder(activity, activity.getResources().getString(R.string.gpsIsDisabled)).setView(layout).create();
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		ad.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Request code 0; any result arrives in the activity's onActivityResult.
				activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
			}
		});
		ad.show();
	}

	/**
	 * True if fine location is granted. Otherwise the permission is requested (answer in the
	 * activity's onRequestPermissionsResult, request code 1) and false is returned.
	 */
	public static boolean asyncCheckFineLocationRuntimePermission(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		logger.i("requesting location permission");
		// Fine and coarse are requested together; the user can allow only approximate location,
		// which leaves fine denied and this check false next time.
		ActivityCompat.requestPermissions(activity,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
				Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		// False means asked, not refused; the caller waits for the permission result.
		return false;
	}

	public static void checkForGooglePlayServiceProblems(Activity activity) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int result = availability.isGooglePlayServicesAvailable(activity);
		if (result == ConnectionResult.SUCCESS) {
			return;
		}
		logger.e("google play services problem: " + result);
		// Resolvable problems get Google's own dialog; getErrorDialog can still return null, and
		// then the red toast is shown as for unresolvable ones.
		Dialog errorDialog = availability.isUserResolvableError(result) ?
				availability.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST) : null;
		if (errorDialog != null) {
			errorDialog.show();
		} else {
			showRedToast(activity, activity.getResources().getString(R.string.googlePlayServicesNotAvailable));
		}
	}

	public static void sendUserToAppSettings(Activity activity) {
		// The package URI opens this app's system settings page, where a refused permission can be
		// granted by hand.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

	/**
	 * Reverse-geocodes on a worker thread, then on the UI thread fills the text field (if an
	 * address was found), hides the progress icon and hands the address (null if none) to the
	 * callback.
	 */
	public static void getAddressForLocationAndFillTextFieldAsync(final Location location, final Activity activity,
			final int textFieldResId, final Integer progressIconResId, final AsyncAddressResolutionCallback callback) {
		if (progressIconResId != null) {
			// The progress icon is shown on the calling thread, so this must be called from the UI
			// thread.
			activity.findViewById(progressIconResId).setVisibility(View.VISIBLE);
		}
		new Thread(new Runnable() {
			public void run() {
				String address = null;
				try {
					// Geocoder blocks on I/O, so it runs on the worker; only the first address
					// line of the best match is kept.
					List<Address> addresses = new Geocoder(activity, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						address = addresses.get(0).getAddressLine(0);
					}
				} catch (Exception e) {
					// Any failure, such as no geocoder service, leaves address null; the callback
					// still runs.
					logger.e("failed to get address for location", e);
				}
				logger.i("address for location: " + address);
				final String finalAddress = address;
				// Back on the UI thread for the view changes; a found address overwrites the
				// field, none leaves it as it is.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (finalAddress != null) {
							((EditText) activity.findViewById(textFieldResId)).setText(finalAddress);
						}
						if (progressIconResId != null) {
							activity.findViewById(progressIconResId).setVisibility(View.GONE);
						}
						// The callback must not be null; it gets null when nothing was found.
						callback.onAddressResolution(finalAddress);
					}
				});
			}
		}).start();
	}

	// ----- POI challenges -----

	/** Zoom of the map dialog when it shows a single POI. */
	private static final float SINGLE_POI_ZOOM = 17f;


	// config and levels

	public static POIType[] getAllGenericPOIChallengeTypes() {
		// All POIType constants in declaration order.
		return POIType.values();
	}

	/** Null when no challenge of the current config has that id. */
	public static POIChallenge getChallengeConfigForId(int challengeId) {
		// Linear search in the stored config; while none is stored, every id gives null.
		POIChallenge[] challenges = StateHolder.getState().poiChallengesConfig;
		if (challenges != null) {
			for (POIChallenge challenge : challenges) {
				if (challenge.getId() == challengeId) {
					return challenge;
				}
			}
		}
		return null;
	}

	/**
	 * Runs on the worker thread of FILL_LOCAL_CACHE: stores the challenges, caches their icons,
	 * level icons and route/POI files (reporting progress per challenge) and the valid POI ids.
	 */
	public static void processPoiChallengesData(Application app, State state, POIChallenge[] poiChallenges, MotherOfAllActivities dialogActivity, Activity activity) {
		// A null response is stored as an empty array, so lookups find nothing instead of failing.
		state.poiChallengesConfig = poiChallenges != null ? poiChallenges : new POIChallenge[0];
		FileCache fileCache = new FileCache(app, false);
		// POIChallengeData needs an activity for the progress updates
		ProgressUpdateReceiver progressReceiver = activity != null ? dialogActivity : null;
		// Built anew and assigned only after the loop, so the old map stays in place until all
		// challenges are done.
		Map<Integer, List<String>> validPOIIds = new HashMap<Integer, List<String>>();
		for (POIChallenge challenge : state.poiChallengesConfig) {
			// progressReceiver is null when no activity was given, and then no progress text is
			// set.
			if (progressReceiver != null) {
				progressReceiver.setTaskInfoText(app.getString(R.string.poiLoadingChallengeData, challenge.getName()));
			}
			List<String> iconUrls = new ArrayList<String>();
			// The challenge icon is cached along with every level icon; null URLs are skipped
			// below.
			iconUrls.add(challenge.getIcon());
			if (challenge.getLevel_icons() != null) {
				for (String levelIcon : challenge.getLevel_icons()) {
					iconUrls.add(levelIcon);
				}
			}
			for (String iconUrl : iconUrls) {
				try {
					if (iconUrl != null) {
						fileCache.getFileFromUrlOrStorage(new URL(iconUrl), "png");
					}
				} catch (Throwable e) {
					// A failed icon is logged and the loop goes on to the next one.
					logger.e("failed to cache POI challenge icon " + iconUrl, e);
				}
			}
			List<Integer> routeIds = new ArrayList<Integer>();
			if (challenge.getRoutes() != null) {
				for (RouteDetails route : challenge.getRoutes()) {
					routeIds.add(route.getId());
				}
			}
			List<String> ids = new ArrayList<String>();
			// Each POI id is added once over all routes in first-seen order, e.g. routes with p1,
			// p2 and with p2, p3 give [p1, p2, p3].
			for (POIRoute route : POIChallengeData.getDataOfAllRoutes(app, challenge.getId(), routeIds, fileCache, progressReceiver, activity)) {
				try {
					for (POI poi : route.getPOIs(app)) {
						if (!ids.contains(poi.getId())) {
							ids.add(poi.getId());
						}
					}
				} catch (Throwable e) {
					// A route whose POIs cannot be read is logged and skipped; its POIs are then
					// missing from the valid ids.
					logger.e("failed to read the POIs of route #" + route.getId(), e);
				}
			}
			validPOIIds.put(challenge.getId(), ids);
		}
		state.allValidPOIIDsPerChallenge = validPOIIds;
	}

	/** The number of the challenge's level thresholds reached with foundCount POIs (0 = none). */
	public static int getPOICollectionLevel(POIType poiType, int challengeId, int foundCount) {
		POIChallenge challenge = getChallengeConfigForId(challengeId);
		int level = 0;
		if (challenge != null && challenge.getLevels() != null) {
			// Counts every threshold reached; with levels {5, 10, 20}, 12 finds give 2 and 20
			// finds give 3. No config or no levels gives 0.
			for (int threshold : challenge.getLevels()) {
				if (foundCount >= threshold) {
					level++;
				}
			}
		}
		return level;
	}

	public static int getPOICollectionMaxLevel(POIType poiType, int challengeId) {
		POIChallenge challenge = getChallengeConfigForId(challengeId);
		// One level per threshold, so {5, 10, 20} gives 3.
		return (challenge == null || challenge.getLevels() == null) ? 0 : challenge.getLevels().length;
	}

	/**
	 * Shows the challenge's icon of that level (0 = not reached). A cached icon is set at once, so
	 * a later call for the same view wins; without an icon URL the coin star is shown.
	 */
	public static void setLevelIcon(int challengeId, int level, ImageCache imageCache, ImageView view) {
		POIChallenge challenge = getChallengeConfigForId(challengeId);
		String[] icons = challenge != null ? challenge.getLevel_icons() : null;
		// level indexes level_icons directly, so index 0 is the not-reached icon; a level past the
		// end has no URL.
		String url = (icons != null && level < icons.length) ? icons[level] : null;
		// The coin star is set first as placeholder, on for a reached level and off for 0.
		view.setImageResource(level == 0 ? R.drawable.coin_star_off : R.drawable.coin_star_on);
		if (url == null) {
			return;
		}
		// Cached files are looked for under the SHA-1 of the URL plus .png in the cache's base
		// directory.
		File cached = new File(imageCache.baseDir, SimpleSHA1.sha1(url) + ".png");
		// A missing file has length 0, so it counts as not cached; decodeFile returns null for
		// unreadable data, which also falls through.
		Bitmap bitmap = cached.length() > 0 ? BitmapFactory.decodeFile(cached.getAbsolutePath()) : null;
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		try {
			// Otherwise the cache fetches the icon and updates the view later, while the star
			// stays visible.
			imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(url), "png", view);
		} catch (MalformedURLException e) {
			logger.e("invalid level icon URL: " + url, e);
		}
	}


	// GPS search

	/** The locations of the challenge's POIs not found yet, each once; the list may be changed. */
	public static List<Location> recreateListOfAllNonCollectedPOIs(POIType poiType, int challengeId, Application app, FileCache fileCache) {
		// The copied found ids double as a seen set: each added id stops the same POI on another
		// route from being added again, and the State is untouched because the list is a copy.
		List<String> seenIds = Utilities.getFoundPOIIds(poiType, challengeId, StateHolder.getState(), app, fileCache);
		List<Location> result = new ArrayList<Location>();
		for (POIRoute route : ((MyApplication) app).getAllPOICollectionData(poiType, challengeId, app, fileCache)) {
			try {
				for (POI poi : route.getPOIs(app)) {
					if (!seenIds.contains(poi.getId())) {
						seenIds.add(poi.getId());
						// Only latitude and longitude are set, so location2Id rebuilds the POI's
						// id from this object.
						Location location = new Location("poi");
						location.setLatitude(poi.getLatitude());
						location.setLongitude(poi.getLongitude());
						result.add(location);
					}
				}
			} catch (Throwable e) {
				// A route whose POIs cannot be read is logged and skipped, so its POIs are not
				// searched for.
				logger.e("failed to read the POIs of route #" + route.getId(), e);
			}
		}
		return result;
	}

	/** The candidates (the same objects) within radiusMeters of the current location. */
	public static List<Location> getNearbyPOILocations(Location currentLocation, Location[] candidates, int radiusMeters) {
		List<Location> nearby = new ArrayList<Location>();
		// A null location or null candidates give an empty list.
		if (currentLocation != null && candidates != null) {
			for (Location candidate : candidates) {
				// distanceTo measures in meters; a candidate exactly on the radius counts as
				// nearby.
				if (currentLocation.distanceTo(candidate) <= radiusMeters) {
					nearby.add(candidate);
				}
			}
		}
		return nearby;
	}

	public static String location2Id(Location location) {
		return location2Id(location.getLatitude(), location.getLongitude());
	}

	private static String location2Id(double latitude, double longitude) {
		// Five decimals with a point in any device locale, e.g. 53.123456, 8.5 gives
		// 53.12346,8.50000; that is about a meter of precision, so points closer than that share
		// an id.
		return String.format(Locale.US, "%.5f,%.5f", latitude, longitude);
	}

	/** Stops the previous search thread and starts a new one with its own GPS receiver. */
	public static GenericPOISearchThread startGenericPOISearchThread(POIType poiType, Integer challengeId, Integer routeId, Activity activity,
			Controller controller, POISearchFeedbackReceiverActivity feedbackReceiver, GenericPOISearchThread previousThread,
			ImageCache imageCache, FileCache fileCache, Dialog dialog, GeoJsonLayer poiLayer, BitmapDescriptor poiFoundIcon, Timer timer) {
		// The old thread is only flagged inactive and not waited for.
		stopPOISearchThread(previousThread);
		// Each search thread gets its own receiver on the system location service.
		LocationUpdateReceiver locationUpdateReceiver = new LocationUpdateReceiver((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE), activity);
		GenericPOISearchThread thread = new GenericPOISearchThread(poiType, challengeId, routeId, activity, controller, feedbackReceiver,
				locationUpdateReceiver, imageCache, fileCache, dialog, poiLayer, poiFoundIcon, timer);
		thread.start();
		return thread;
	}

	public static void stopPOISearchThread(GenericPOISearchThread thread) {
		if (thread != null) {
			// A null thread is ignored, so callers can pass a field that was never set.
			thread.setActive(false);
		}
	}

	/** Gives the found POIs of the layer the "found" pin. */
	public static void updateFoundPOIsPinStyles(GeoJsonLayer poiLayer, List<String> foundPOIIds, POIType poiType, BitmapDescriptor poiFoundIcon) {
		// Only point features whose rounded coordinates appear in foundPOIIds get the found pin;
		// the others keep their style.
		for (GeoJsonFeature feature : poiLayer.getFeatures()) {
			LatLng point = pointOf(feature);
			if (point != null && foundPOIIds.contains(location2Id(point.latitude, point.longitude))) {
				setPin(feature, poiFoundIcon);
			}
		}
	}

	private static void setPin(GeoJsonFeature feature, BitmapDescriptor icon) {
		GeoJsonPointStyle style = new GeoJsonPointStyle();
		style.setIcon(icon);
		// The feature's name becomes the marker title shown when the pin is tapped.
		style.setTitle(feature.getProperty("name"));
		feature.setPointStyle(style);
	}

	private static LatLng pointOf(GeoJsonFeature feature) {
		// Other geometry types give null, which callers treat as a feature to skip.
		return "Point".equals(feature.getGeometry().getGeometryType()) ? (LatLng) feature.getGeometry().getGeometryObject() : null;
	}


	// POI and route data

	/** The route with its files; the distance (km) is the length of the route file's lines. */
	@SuppressWarnings("unchecked")
	public static POIRoute getPOIRouteDataFromJsonFile(int routeId, File routeGeoJsonFile, File poisGeoJsonFile, boolean displayRoute) throws IOException, JSONException {
		POIRoute route = new POIRoute();
		route.setId(routeId);
		route.setGeoJsonFile(routeGeoJsonFile);
		route.setPOIsGeoJsonFile(poisGeoJsonFile);
		route.setDisplayRoute(displayRoute);
		// Without a route file the distance is not set.
		if (routeGeoJsonFile != null) {
			float meters = 0;
			float[] distance = new float[1];
			// A layer without a map is used only to parse the features.
			for (GeoJsonFeature feature : new GeoJsonLayer(null, readJson(routeGeoJsonFile)).getFeatures()) {
				if ("LineString".equals(feature.getGeometry().getGeometryType())) {
					List<LatLng> line = (List<LatLng>) feature.getGeometry().getGeometryObject();
					// Adds the geodesic distance between neighbouring points of each LineString,
					// e.g. three points 100 m apart in a row give 200 m, stored as 0.2 km; other
					// geometry types add nothing.
					for (int i = 1; i < line.size(); i++) {
						Location.distanceBetween(line.get(i - 1).latitude, line.get(i - 1).longitude, line.get(i).latitude, line.get(i).longitude, distance);
						meters += distance[0];
					}
				}
			}
			route.setDistance(meters / 1000f);
		}
		return route;
	}

	public static List<POI> getPOIsDataFromResource(int rawResId, Application app, POIRoute route) throws IOException, JSONException {
		// Same parsing for a POI file bundled as a raw resource.
		return getPOIs(new GeoJsonLayer(null, rawResId, app), route);
	}

	public static List<POI> getPOIsDataFromJsonFile(File poisGeoJsonFile, POIRoute route) throws IOException, JSONException {
		return getPOIs(new GeoJsonLayer(null, readJson(poisGeoJsonFile)), route);
	}

	private static List<POI> getPOIs(GeoJsonLayer layer, POIRoute route) {
		List<POI> pois = new ArrayList<POI>();
		for (GeoJsonFeature feature : layer.getFeatures()) {
			LatLng point = pointOf(feature);
			if (point == null) {
				continue;
			}
			POI poi = new POI();
			// The id is the rounded coordinates, the same key the found lists hold.
			poi.setId(location2Id(point.latitude, point.longitude));
			poi.setLatitude(point.latitude);
			poi.setLongitude(point.longitude);
			poi.setName(feature.getProperty("name"));
			poi.setType(feature.getProperty("type"));
			// value is optional: absent gives null, and non-numeric text throws
			// NumberFormatException.
			poi.setValue(feature.hasProperty("value") ? Float.valueOf(feature.getProperty("value")) : null);
			// pois.size() counts only the point features added so far, so the fallback number
			// skips other geometries.
			poi.setNum(poiNum(feature, pois.size()));
			poi.setRoute(route);
			pois.add(poi);
		}
		return pois;
	}

	private static int poiNum(GeoJsonFeature feature, int index) {
		// An explicit num wins; otherwise the 1-based position, e.g. the third point feature gets
		// 3. A non-numeric num throws.
		return feature.hasProperty("num") ? Integer.parseInt(feature.getProperty("num")) : index + 1;
	}

	private static JSONObject readJson(File file) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			Utilities.copyStream(in, out);
		}
		// The whole file is read into memory and decoded as UTF-8 before parsing.
		return new JSONObject(out.toString("UTF-8"));
	}

	/** The POI with that id on any route of the challenge, or null. */
	private static POI findPOI(Application app, POIType poiType, int challengeId, String poiId) {
		// Searches every route of the challenge and returns the first POI with that id.
		for (POIRoute route : ((MyApplication) app).getAllPOICollectionData(poiType, challengeId, app, new FileCache(app, false))) {
			try {
				for (POI poi : route.getPOIs(app)) {
					if (poi.getId().equals(poiId)) {
						return poi;
					}
				}
			} catch (Throwable e) {
				logger.e("failed to read the POIs of route #" + route.getId(), e);
			}
		}
		return null;
	}

	private static String singularName(Context context, POIChallenge challenge) {
		// The challenge's singular name, else the default string; pluralName does the same for the
		// plural.
		return challenge != null && challenge.getPoi_name_singular() != null ? challenge.getPoi_name_singular() : context.getString(R.string.poiDefaultNameSingular);
	}

	private static String pluralName(Context context, POIChallenge challenge) {
		return challenge != null && challenge.getPoi_name_plural() != null ? challenge.getPoi_name_plural() : context.getString(R.string.poiDefaultNamePlural);
	}


	// reactions to finds

	/**
	 * Runs on the UI thread after a find (foundCount and collectionLevel include it): sound (if
	 * playSound), then a dialog with the count, a level-up notice and a button to the POI's page.
	 */
	public static void handleNewPOIFoundInNonTrackingScenario(final POIType poiType, final Integer challengeId, final Activity activity, State state,
			final String poiId, final ImageCache imageCache, FileCache fileCache, int collectionLevel, boolean playSound) {
		if (playSound) {
			playPOIFoundSound(poiType, activity);
		}
		POIChallenge challenge = getChallengeConfigForId(challengeId);
		int foundCount = Utilities.getFoundPOIIds(poiType, challengeId, state, activity.getApplication(), fileCache).size();
		// Compares with the level one find earlier, e.g. levels {5, 10}, foundCount 5 and
		// collectionLevel 1: the level at 4 finds is 0, so the notice shows.
		boolean levelUp = collectionLevel > getPOICollectionLevel(poiType, challengeId, foundCount - 1);
		AlertDialog.Builder builder = poiFoundDialog(activity, challengeId, levelUp ? collectionLevel : 0, imageCache,
				activity.getString(R.string.poiFoundHeadline, singularName(activity, challenge)),
				activity.getString(R.string.poiFoundText, foundCount, pluralName(activity, challenge)));
		// The details button opens the POI page with justFound set.
		builder.setNeutralButton(R.string.poiDetails, (dialog, which) ->
				showPOICollectionInfoDialog(challengeId, activity, poiType, poiId, imageCache, true));
		// No dialog is shown on a finishing activity, whose window can no longer show one.
		if (!activity.isFinishing()) {
			builder.show();
		}
	}

	/**
	 * After a ride: sound (if playSound) and a summary of the finds not yet saved, with a level-up
	 * notice when the level is above the one the ride started with (null: unknown, no notice).
	 */
	public static void handleNewPOIsFoundAfterTrackingScenario(int challengeId, Activity activity, State state, ImageCache imageCache,
			FileCache fileCache, Integer levelWhenTrackingStarted, boolean playSound) {
		POIChallenge challenge = getChallengeConfigForId(challengeId);
		// An unknown challenge shows nothing and plays no sound.
		if (challenge == null) {
			return;
		}
		POIType poiType = challenge.getPoiType();
		if (playSound) {
			playPOIFoundSound(poiType, activity);
		}
		int newCount = Utilities.getUnsavedFoundPOIIds(poiType, challengeId, state, activity.getApplication(), fileCache).size();
		int foundCount = Utilities.getFoundPOIIds(poiType, challengeId, state, activity.getApplication(), fileCache).size();
		int level = getPOICollectionLevel(poiType, challengeId, foundCount);
		// A level-up needs a known start level, e.g. starting at 1 with levels {5, 10} and 10
		// finds now gives level 2, so the notice shows.
		boolean levelUp = levelWhenTrackingStarted != null && level > levelWhenTrackingStarted;
		AlertDialog.Builder builder = poiFoundDialog(activity, challengeId, levelUp ? level : 0, imageCache,
				activity.getString(R.string.poisFoundAfterTrackingHeadline, pluralName(activity, challenge)),
				activity.getString(R.string.poisFoundAfterTrackingText, newCount, pluralName(activity, challenge), foundCount));
		if (!activity.isFinishing()) {
			builder.show();
		}
	}

	/** reachedLevel > 0 adds the level-up notice and shows that level's icon instead of the challenge's. */
	private static AlertDialog.Builder poiFoundDialog(Activity activity, int challengeId, int reachedLevel, ImageCache imageCache, String title, String text) {
		View layout = activity.getLayoutInflater().inflate(R.layout.poi_found_dialog, null);
		ImageView icon = layout.findViewById(R.id.poiFoundDialogIcon);
		POIChallenge challenge = getChallengeConfigForId(challengeId);
		// A level-up shows that level's icon; otherwise the challenge icon loads, and with neither
		// the layout's default image stays.
		if (reachedLevel > 0) {
			setLevelIcon(challengeId, reachedLevel, imageCache, icon);
			text += "\n\n" + activity.getString(R.string.poiLevelReached, reachedLevel);
		} else if (challenge != null && challenge.getIcon() != null) {
			try {
				imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(challenge.getIcon()), "png", icon);
			} catch (MalformedURLException e) {
				logger.e("invalid challenge icon URL: " + challenge.getIcon(), e);
			}
		}
		((TextView) layout.findViewById(R.id.poiFoundDialogText)).setText(text);
		// Returned unshown, so callers can add buttons before showing it.
		return dialogBuilder(activity).setTitle(title).setView(layout).setPositiveButton(R.string.ok, null);
	}

	private static void playPOIFoundSound(POIType poiType, Activity activity) {
		// GOBLIN plays the laughter, every other type, null included, the lighthouse sound.
		if (poiType == POIType.GOBLIN) {
			Ghettoblaster.playGoblinLaughterSound(activity);
		} else {
			Ghettoblaster.playLighthouseCollectedSound(activity);
		}
	}

	/** Found while tracking in the background; tapping opens the challenge's screen through the timeline. */
	public static void notifyUserThatPOIWasJustCollected(Application app, POIType poiType, int challengeId) {
		// Creating the channel again on each call is allowed; an existing channel keeps the user's
		// settings.
		Utilities.createNotificationChannel(app, app.getString(((MyApplication) app).getAppNameStringId()), false);
		Intent intent = new Intent(app, TimelineActivity.class);
		// LIGHTHOUSE goes to PassathonActivity, every other type to CollectingFunActivity; the
		// class name travels as a string extra through TimelineActivity.
		intent.putExtra("startActivity", (poiType == POIType.LIGHTHOUSE ? PassathonActivity.class : CollectingFunActivity.class).getName());
		intent.putExtra("challengeId", challengeId);
		intent.putExtra("poiType", poiType);
		// NEW_TASK is needed to start an activity from the application context; CLEAR_TOP clears
		// screens above a TimelineActivity already in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code challengeId gives one pending intent per challenge, FLAG_UPDATE_CURRENT
		// refreshes its extras, and recent Android versions require FLAG_IMMUTABLE or
		// FLAG_MUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(app, challengeId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		POIChallenge challenge = getChallengeConfigForId(challengeId);
		int foundCount = Utilities.getFoundPOIIds(poiType, challengeId, StateHolder.getState(), app, new FileCache(app, false)).size();
		// Posted under one fixed id, so a new find replaces the previous notification instead of
		// adding another.
		Notification notification = new NotificationCompat.Builder(app, Constants.NOTIFICATION_CHANNEL_ID_NON_SILENT)
				.setSmallIcon(R.drawable.icon_row_bike)
				.setContentTitle(app.getString(R.string.poiFoundHeadline, singularName(app, challenge)))
				.setContentText(app.getString(R.string.poiFoundText, foundCount, pluralName(app, challenge)))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(Constants.POI_COLLECTED_NOTIFICATION_ID, notification);
	}


	// POI screens and dialogs

	/** Fills the level block (as in the timeline's level row) and the routes list of the poi_collection layout. */
	public static void buildPoiCollectionLevelBlockAndList(Integer challengeId, POIChallengeActivity activity, View layout, POIType poiType, ImageCache imageCache, FileCache fileCache) {
		// Without a challenge id nothing is filled.
		if (challengeId == null) {
			return;
		}
		State state = StateHolder.getState();
		POIChallenge challenge = getChallengeConfigForId(challengeId);
		int foundCount = Utilities.getFoundPOIIds(poiType, challengeId, state, activity.getApplication(), fileCache).size();
		// The total comes from MyApplication for the State's region.
		int totalCount = ((MyApplication) activity.getApplication()).getTotalPOICount(poiType, challengeId, activity, state.region, fileCache);
		int level = getPOICollectionLevel(poiType, challengeId, foundCount);
		int maxLevel = getPOICollectionMaxLevel(poiType, challengeId);

		ImageView logo = layout.findViewById(R.id.poiCollectionLevelsLogo);
		// The logo view is optional in the layout; without it or without an icon URL it is left
		// alone.
		if (logo != null && challenge != null && challenge.getIcon() != null) {
			try {
				imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(challenge.getIcon()), "png", logo);
			} catch (MalformedURLException e) {
				logger.e("invalid challenge icon URL: " + challenge.getIcon(), e);
			}
		}
		// star 1 is always shown, the others up to the max level; reached levels show their own icon
		int[] starIds = {R.id.poiCollectionLevelsStar1, R.id.poiCollectionLevelsStar2, R.id.poiCollectionLevelsStar3, R.id.poiCollectionLevelsStar4};
		// Four star views: star 1 always shows, star i+1 only if i < maxLevel, and a reached star
		// shows its level's icon. E.g. maxLevel 3 and level 2: stars 1 and 2 reached, 3 open, 4
		// hidden. Levels above four have no star.
		for (int i = 0; i < starIds.length; i++) {
			ImageView star = layout.findViewById(starIds[i]);
			star.setVisibility(i == 0 || i < maxLevel ? View.VISIBLE : View.GONE);
			setLevelIcon(challengeId, level > i ? i + 1 : 0, imageCache, star);
		}
		TextView topText = layout.findViewById(R.id.poiCollectionLevelsTopText);
		// Found and total fill the nOfNFound resource, then the level is appended, e.g. with level
		// 1 the text ends in "| Level 1"; markup in the resource is rendered.
		topText.setText(Html.fromHtml(String.format(activity.getString(R.string.nOfNFound), foundCount, totalCount) + " | Level " + level, Html.FROM_HTML_MODE_COMPACT));
		topText.setVisibility(View.VISIBLE);
		((TextView) layout.findViewById(R.id.poiCollectionLevelsBottomText)).setText(R.string.findAllNow);
		// The block is made visible once it is filled.
		layout.findViewById(R.id.poiCollectionLevelsBlock).setVisibility(View.VISIBLE);

		((ListView) layout.findViewById(R.id.poiCollectionRoutesList)).setAdapter(new POICollectionRoutesAdapter(poiType, challengeId, activity, imageCache, fileCache));
	}

	public static void showPOIListDialog(int challengeId, Activity activity, POIRoute route, POIType poiType, ImageCache imageCache, FileCache fileCache) {
		// savings are shown wherever the POI data has a value
		showListDialog(activity, route.getName(), new POICollectionPOIsAdapter(poiType, challengeId, route.getId(), activity, imageCache, fileCache, true));
	}

	public static void showPOICollectionRoutesDialog(Activity activity, int challengeId, POIType poiType, ImageCache imageCache, FileCache fileCache) {
		// An unknown challenge gives a dialog without a title.
		POIChallenge challenge = getChallengeConfigForId(challengeId);
		showListDialog(activity, challenge != null ? challenge.getName() : null, new POICollectionRoutesAdapter(poiType, challengeId, activity, imageCache, fileCache));
	}

	private static void showListDialog(Activity activity, String title, ListAdapter adapter) {
		// The inflated root is the ListView itself.
		ListView list = (ListView) activity.getLayoutInflater().inflate(R.layout.poi_list_dialog, null);
		list.setAdapter(adapter);
		dialogBuilder(activity).setTitle(title).setView(list).setPositiveButton(R.string.ok, null).show();
	}

	/** The POI's detail page; justFound asks for the page for a POI the user has just collected. */
	public static void showPOICollectionInfoDialog(int challengeId, Activity activity, POIType poiType, String poiId, ImageCache imageCache, boolean justFound) {
		POI poi = findPOI(activity.getApplication(), poiType, challengeId, poiId);
		// Falls back to the challenge's singular name when the POI or its name is missing.
		String name = poi != null && poi.getName() != null ? poi.getName() : singularName(activity, getChallengeConfigForId(challengeId));
		// The name is URL-encoded before MyApplication builds the page address.
		String url = ((MyApplication) activity.getApplication()).getPOIDetailsUrl(poiId, Uri.encode(name), justFound);
		Utilities.showWebviewDialog(activity, url, name, false);
	}

	/**
	 * Map of a route's POIs (found ones with the "on" pin) and, if displayRoute, the route. Route,
	 * POIs and pins come from the resource ids when > 0, else from the files; without either pin
	 * the coin stars are used. poiNum != 0 centres on that POI. With followUserLocation the map
	 * shows the user's location, and a timer moves the camera along and (on a POI challenge
	 * screen) re-triggers the POI search every 10 s, which then restyles the pins of new finds.
	 */
	public static void showPOICollectionMapDialog(final int challengeId, final POIType poiType, final Activity activity, String title, final Integer routeId,
			final int routeResId, final File routeFile, final int poisResId, final File poisFile, final List<String> foundPOIIds,
			final boolean displayRoute, final int poiNum, final boolean followUserLocation, final int pinOffResId, final int pinOnResId,
			final File pinOffFile, final File pinOnFile, ImageCache imageCache, FileCache fileCache) {
		View layout = activity.getLayoutInflater().inflate(R.layout.poi_map_dialog, null);
		final MapView mapView = layout.findViewById(R.id.poiMapDialogMap);
		// A MapView in a dialog gets no lifecycle calls from a fragment, so onCreate and onResume
		// are called by hand here and onDestroy on dismiss.
		mapView.onCreate(null);
		mapView.onResume();
		// Daemon timer, cancelled whenever the dialog is dismissed.
		final Timer timer = new Timer(true);
		final AlertDialog dialog = dialogBuilder(activity).setTitle(title).setView(layout).setPositiveButton(R.string.ok, null).create();
		// Dismissal stops the timer, destroys the map and clears the screen's hooks, so no tick or
		// search touches a closed map.
		dialog.setOnDismissListener(d -> {
			timer.cancel();
			mapView.onDestroy();
			setMapDialogHooks(activity, null, null, null, null);
		});
		// Fills the map once it is ready.
		mapView.getMapAsync(googleMap -> {
			try {
				// The location dot needs followUserLocation and the granted permission; without
				// the permission setMyLocationEnabled would throw SecurityException.
				if (followUserLocation && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					googleMap.setMyLocationEnabled(true);
				}
				List<LatLng> allPoints = new ArrayList<LatLng>();
				// The route is drawn only when asked for and a resource or file exists; its points
				// count towards the camera fit.
				if (displayRoute && (routeResId > 0 || routeFile != null)) {
					GeoJsonLayer routeLayer = geoJsonLayer(googleMap, routeResId, routeFile, activity);
					collectPoints(routeLayer, allPoints);
					routeLayer.addLayerToMap();
				}
				GeoJsonLayer poiLayer = null;
				// The on pin is built even without POIs because the hooks hand it to the screen
				// for later finds.
				BitmapDescriptor pinOn = pinIcon(activity, pinOnFile, pinOnResId, R.drawable.coin_star_on);
				LatLng selectedPOI = null;
				if (poisResId > 0 || poisFile != null) {
					poiLayer = geoJsonLayer(googleMap, poisResId, poisFile, activity);
					BitmapDescriptor pinOff = pinIcon(activity, pinOffFile, pinOffResId, R.drawable.coin_star_off);
					int index = 0;
					for (GeoJsonFeature feature : poiLayer.getFeatures()) {
						LatLng point = pointOf(feature);
						if (point != null) {
							// Pins follow the found ids; with poiNum set, the feature whose number
							// matches becomes the centre, the last one winning if numbers repeat.
							setPin(feature, foundPOIIds.contains(location2Id(point.latitude, point.longitude)) ? pinOn : pinOff);
							// index only counts point features, as in getPOIs, so poiNum here
							// means the same as POI.getNum.
							if (poiNum != 0 && poiNum(feature, index++) == poiNum) {
								selectedPOI = point;
							}
						}
					}
					collectPoints(poiLayer, allPoints);
					poiLayer.addLayerToMap();
				}
				// A selected POI gets a close zoom; otherwise all points are fitted, and with no
				// points the camera is left unchanged.
				if (selectedPOI != null) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPOI, SINGLE_POI_ZOOM));
				} else if (!allPoints.isEmpty()) {
					moveCameraToShowAll(googleMap, allPoints);
				}
				// Hooks are set only after the layers are on the map, so the screen's search
				// restyles pins that exist.
				setMapDialogHooks(activity, googleMap, poiLayer, routeId, pinOn);
			} catch (Throwable e) {
				// Any failure is logged and leaves the map as far as it got.
				logger.e("failed to fill the POI map!", e);
			}
		});
		if (followUserLocation) {
			timer.schedule(new TimerTask() {
				private int tick;

				@Override
				public void run() {
					// tick counts runs from the first one at 1 s; ticks 0, 10, 20 trigger the
					// search, i.e. at 1 s, 11 s and 21 s, while the camera moves on every tick.
					final boolean triggerSearch = tick++ % 10 == 0;
					activity.runOnUiThread(() -> {
						// Ticks queued before dismissal are skipped once the dialog is closed.
						if (!dialog.isShowing()) {
							return;
						}
						// Only POI challenge screens run the search; RecordActivity only moves the
						// camera, and other activities do nothing per tick.
						if (activity instanceof POIChallengeActivity) {
							if (triggerSearch) {
								((POIChallengeActivity) activity).triggerPOISearch(dialog, timer);
							}
							((POIChallengeActivity) activity).updateCameraInMapDialog();
						} else if (activity instanceof RecordActivity) {
							((RecordActivity) activity).updateCameraInMapDialog();
						}
					});
				}
			}, 1000, 1000);
		}
		// Shown last, after listeners, map callback and timer are set up.
		dialog.show();
	}

	/** Hands the dialog's map (null when closed) to the screen's camera update and POI search. */
	private static void setMapDialogHooks(Activity activity, GoogleMap googleMap, GeoJsonLayer poiLayer, Integer routeId, BitmapDescriptor poiFoundIcon) {
		// Called with the map once it is filled and with nulls on dismiss; RecordActivity only
		// takes the map.
		if (activity instanceof POIChallengeActivity) {
			POIChallengeActivity poiActivity = (POIChallengeActivity) activity;
			poiActivity.setGoogleMapInDialog(googleMap);
			poiActivity.setPoiLayerInGoogleMapInDialog(poiLayer);
			poiActivity.setRouteIdInGoogleMapInDialog(routeId);
			poiActivity.setPoiFoundIcon(poiFoundIcon);
		} else if (activity instanceof RecordActivity) {
			((RecordActivity) activity).setGoogleMapInDialog(googleMap);
		}
	}

	private static GeoJsonLayer geoJsonLayer(GoogleMap googleMap, int resId, File file, Context context) throws IOException, JSONException {
		// A resource id > 0 wins over the file; callers check that one of them is present.
		return resId > 0 ? new GeoJsonLayer(googleMap, resId, context) : new GeoJsonLayer(googleMap, readJson(file));
	}

	private static void collectPoints(GeoJsonLayer layer, List<LatLng> points) {
		for (GeoJsonFeature feature : layer.getFeatures()) {
			Object geometry = feature.getGeometry().getGeometryObject();
			// Points add one LatLng, LineStrings each of their vertices.
			if (geometry instanceof LatLng) {
				points.add((LatLng) geometry);
			} else if (geometry instanceof List) {
				for (Object point : (List<?>) geometry) {
					points.add((LatLng) point);
				}
			}
		}
	}

	/** Centres on the points with a zoom that fits them into about 250 dp. */
	private static void moveCameraToShowAll(GoogleMap googleMap, List<LatLng> points) {
		// Bounds start inverted, so the first point sets all four.
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		for (LatLng point : points) {
			minLat = Math.min(minLat, point.latitude);
			maxLat = Math.max(maxLat, point.latitude);
			minLng = Math.min(minLng, point.longitude);
			maxLng = Math.max(maxLng, point.longitude);
		}
		// latitudes are stretched by the Mercator projection; the world is 256 dp wide at zoom 0
		double latSpan = Math.toDegrees(mercator(maxLat) - mercator(minLat));
		// Latitudes go through the Mercator function before the span is taken, so the same
		// north-south extent counts more near the poles. The span is at least 0.002 degrees, so a
		// single point gives a finite zoom: log2(250 * 360 / (256 * 0.002)) is about 17.4, capped
		// at 17.
		double spanDegrees = Math.max(Math.max(latSpan, maxLng - minLng), 0.002);
		// At zoom z, 360 degrees take 256 * 2^z dp, so the span fills 250 dp when z = log2(250 *
		// 360 / (256 * span)); e.g. a span of 0.01 gives about 15.1.
		float zoom = (float) Math.min(SINGLE_POI_ZOOM, Math.log(250 * 360 / (256 * spanDegrees)) / Math.log(2));
		// The camera is centred on the middle of the bounding box.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2), zoom));
	}

	private static double mercator(double latitude) {
		// Mercator y of a latitude, in radians; 0 at the equator.
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	/** A pin about 32 dp high from the file, else from the drawable resource (or the fallback). */
	private static BitmapDescriptor pinIcon(Context context, File file, int resId, int fallbackResId) {
		// 32 dp in pixels, e.g. 96 px at density 3.
		int size = Math.round(32 * context.getResources().getDisplayMetrics().density);
		Bitmap bitmap = file != null ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
		if (bitmap != null) {
			// A file pin is scaled to that height keeping its aspect, at least 1 px wide, e.g.
			// 100x200 becomes 48x96 at density 3.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, size * bitmap.getWidth() / bitmap.getHeight()), size, true);
		} else {
			// Resource id 0 picks the fallback; the drawable is drawn into a square of the pin
			// size.
			Drawable drawable = ContextCompat.getDrawable(context, resId != 0 ? resId : fallbackResId);
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, size, size);
			drawable.draw(new Canvas(bitmap));
		}
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	private static AlertDialog.Builder dialogBuilder(Activity activity) {
		// Same theme as builder, without a title.
		return new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
	}

}
