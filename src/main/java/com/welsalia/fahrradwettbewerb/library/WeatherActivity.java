/*
 * Shows a short weather forecast for the device's current position. On resume it picks the network
 * location provider if that is enabled, or GPS if not. After the location permission is granted it
 * asks the LocationManager for updates and at once tries the last known location. Each position is
 * passed to the Controller, which fetches the weather asynchronously; the result is given back
 * through refreshWeatherInfo. Tracking stops after the first usable position, and also when the
 * activity is destroyed.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welsalia.fahrradwettbewerb.library.backend.OpenweathermapResponse;
import com.welsalia.fahrradwettbewerb.library.backend.OpenweathermapResponseListItem;
import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherActivity extends BaseActivity implements LocationListener, GpsStatus.Listener {
	
	
	private Controller controller;
	
	private static final Logger logger = Logger.getLogger(WeatherActivity.class);
	private LayoutInflater inflater;
	/**
	 * Null until a permission result has arrived, then true or false. checkIfGpsIsEnabled only
	 * acts while it is still null.
	 */
	private Boolean locationPermissionGranted;

	private LocationManager locationManager;
	private String locationProvider;
	private Location lastLocation;
	private boolean isGpsFix;
	/**
	 * Taken from SystemClock.elapsedRealtime when a fix or location arrives; -1 means no fix time
	 * is known.
	 */
	private long lastLocationMillis;
	
	private ImageView weatherIcon[];
	private TextView weatherStatusTv[];
	private ProgressBar progressIcon;
	
	/**
	 * Maps weather icon codes, as found in response items, to bundled drawables. Codes not in the
	 * map leave the slot without an image.
	 */
	private final HashMap<String, Drawable> weatherIcons = new HashMap<String, Drawable>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		logger.i("creating activity");
		
		((MyApplication)getApplication()).setWeatherActivity(this);
		
		controller = new Controller(getApplication());

		// A first default only; onResume chooses the provider again before any tracking starts.
		locationProvider = LocationManager.NETWORK_PROVIDER;

		inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.weather, null);
        setBackground(contentView);
		setContentView(contentView);
		
		ImageView logoImage = (ImageView)findViewById(R.id.logoImage);
		if (logoImage != null) {
			logoImage.setBackgroundResource(((MyApplication) getApplication()).getLogoResourceId());
		}
		
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Five slots, matching the five entries refreshWeatherInfo fills at most.
		weatherIcon = new ImageView[5];
		weatherIcon[0] = (ImageView) findViewById(R.id.weatherIcon1);
		weatherIcon[1] = (ImageView) findViewById(R.id.weatherIcon2);
		weatherIcon[2] = (ImageView) findViewById(R.id.weatherIcon3);
		weatherIcon[3] = (ImageView) findViewById(R.id.weatherIcon4);
		weatherIcon[4] = (ImageView) findViewById(R.id.weatherIcon5);

		weatherStatusTv = new TextView[5];
		weatherStatusTv[0] = (TextView) findViewById(R.id.weatherStatus1);
		weatherStatusTv[1] = (TextView) findViewById(R.id.weatherStatus2);
		weatherStatusTv[2] = (TextView) findViewById(R.id.weatherStatus3);
		weatherStatusTv[3] = (TextView) findViewById(R.id.weatherStatus4);
		weatherStatusTv[4] = (TextView) findViewById(R.id.weatherStatus5);

		progressIcon = (ProgressBar) findViewById(R.id.weatherUpdateProgressIcon);

		weatherIcons.put("01d", getResources().getDrawable(R.drawable.weather_01d));
		weatherIcons.put("01n", getResources().getDrawable(R.drawable.weather_01n));
		weatherIcons.put("02d", getResources().getDrawable(R.drawable.weather_02d));
		weatherIcons.put("02n", getResources().getDrawable(R.drawable.weather_02n));
		weatherIcons.put("03d", getResources().getDrawable(R.drawable.weather_03d));
		weatherIcons.put("03n", getResources().getDrawable(R.drawable.weather_03n));
		weatherIcons.put("04d", getResources().getDrawable(R.drawable.weather_04d));
		weatherIcons.put("04n", getResources().getDrawable(R.drawable.weather_04n));
		weatherIcons.put("09d", getResources().getDrawable(R.drawable.weather_09d));
		weatherIcons.put("09n", getResources().getDrawable(R.drawable.weather_09n));
		weatherIcons.put("10d", getResources().getDrawable(R.drawable.weather_10d));
		weatherIcons.put("10n", getResources().getDrawable(R.drawable.weather_10n));
		weatherIcons.put("11d", getResources().getDrawable(R.drawable.weather_11d));
		weatherIcons.put("11n", getResources().getDrawable(R.drawable.weather_11n));
		weatherIcons.put("13d", getResources().getDrawable(R.drawable.weather_13d));
		weatherIcons.put("13n", getResources().getDrawable(R.drawable.weather_13n));
		weatherIcons.put("50d", getResources().getDrawable(R.drawable.weather_50d));
		weatherIcons.put("50n", getResources().getDrawable(R.drawable.weather_50n));
        
        
        /*
         * GUI initialization code for the slide out menu
         */
        createDrawerMenu(StateHolder.getState());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		logger.i("resuming activity");
		
        // Network is preferred whenever it is enabled; GPS is used only as a fallback.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        	locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
        	locationProvider = LocationManager.GPS_PROVIDER;
        }

		// Runs on every resume, but it does nothing once a permission result has set
		// locationPermissionGranted.
		checkIfGpsIsEnabled();
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the two location permission requests are handled here; results for any other
		// request code are ignored.
		if (requestCode != Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && requestCode != Constants.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
			return;
		}

		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// When GPS is the provider but switched off, the user is sent to the GPS dialog
			// instead of tracking being started.
			logger.i("#### location permission was just granted");
			locationPermissionGranted = true;
			if (locationProvider.equals(LocationManager.GPS_PROVIDER)
					&& !(locationManager.isProviderEnabled(locationProvider))) {
				Utilities.showGpsCheckDialog(this);
			} else {
				startLocationTrackingForWeatherDetermination(this);
			}
		} else {
			logger.i("#### location permission was just denied");
			locationPermissionGranted = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		logger.i("destroying activity");
		
		stopGpsTracking(this);
	}


	public void refreshWeatherInfo(OpenweathermapResponse response) {
		
		SimpleDateFormat formatter = new SimpleDateFormat("d. MMMM yyyy H:mm", Locale.getDefault());
		formatter.setTimeZone(TimeZone.getDefault());
		
		// Strips a fixed prefix text from the city name before it goes into the headline.
		String location = response.getCity().getName().replace("Politischer Bezirk ", "");

		TextView headline = (TextView) findViewById(R.id.weatherHeadline);
		headline.setText(String.format("%s %s", getResources().getString(R.string.weather), location));
		
		// In seconds, to match the item timestamps; getDt is multiplied by 1000 below before Date
		// gets it.
		long currentTimestamp = System.currentTimeMillis() / 1000;

		
		int i = 0;
		for (OpenweathermapResponseListItem item : response.getList()) {
			// show at most 5 entries, starting 3 hours in the past
			if (item.getDt() < (currentTimestamp - 3*60*60) || i >= 5) {
				// continue, not break, so the whole list is walked even after five slots are
				// filled. Slots beyond the matching items keep whatever they showed before.
				continue;
			}
			
			i++;
			
			String text = formatter.format(new Date(item.getDt() * 1000));
			
			// Only the first weather entry of each item is used for both icon and description.
			Drawable iconFront = weatherIcons.get(item.getWeather()[0].getIcon());
			if (iconFront != null) {

				Bitmap bitmapOrg = ((BitmapDrawable)iconFront).getBitmap();
				
				// The first slot shows the icon at full size and the others at half size; a
				// 100x100 bitmap becomes 50x50 in slots two to five.
				int divisor = 2;
				if (i == 1) {
					divisor = 1;
				}

				BitmapDrawable iconNew = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
						bitmapOrg, bitmapOrg.getWidth()/divisor, bitmapOrg.getHeight()/divisor, true));

				weatherIcon[i-1].setImageDrawable(iconNew);
			} else {
				weatherIcon[i-1].setImageDrawable(null);
			}
			
			String descr = item.getWeather()[0].getDescription();
			// Upper-cases only the first character, so "light rain" becomes "Light rain".
			descr = String.format("%s%s",
				descr.substring(0, 1).toUpperCase(Locale.getDefault()),
				descr.substring(1));

			String status = text + "\n" +
					Utilities.getNoFractionDigitsNumberStr(item.getMain().getTemp()) +
					" °C\n" +
					descr;
			weatherStatusTv[i-1].setText(status);
		}
		
		// The spinner stays visible while a refresh of the location is still under way, since a
		// better position may follow.
		if (!response.getSystemTriesToRefreshLocation()) {
			progressIcon.setVisibility(View.INVISIBLE);
		}
	}

	public String getOpenweathermapAreaQueryStringForLocation(Location location) {
    	logger.i("getting area name for location");
    	String areaName = null;
	    try {
	        // The fallback order is locality, then postal code, then sub-admin area, then admin
	        // area. The first one that is not blank wins.
	        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
	        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
	        if(addresses.size() == 0) {
	            return null;
	        }
	        areaName = addresses.get(0).getLocality();
	        
	        if(areaName == null || areaName.trim().length() == 0) {
	        	areaName = addresses.get(0).getPostalCode();
	        }
	        
	        if(areaName == null || areaName.trim().length() == 0) {
	        	areaName = addresses.get(0).getSubAdminArea();
	        }
	        
	        if(areaName == null || areaName.trim().length() == 0) {
	        	areaName = addresses.get(0).getAdminArea();
	        }
	        
	        // without any area name the weather is asked for by coordinates instead
	        if(areaName == null || areaName.trim().length() == 0) {
	            return null;
	        }
	        
	        if(addresses.get(0).getCountryName() != null) {
	        	// For example, locality "Linz" and country "Austria" give "Linz,Austria". Without
	        	// a country name the area alone is returned.
	        	areaName = areaName + "," + addresses.get(0).getCountryName();
	        }
		    logger.i("area name: " + areaName);
	        
	    } catch (Exception e) {
	    	// Any geocoder failure, such as a missing network or backend, ends up as a null
	    	// return, the same as finding no area.
	    	logger.e("failed to get area name for location!", e);
        	areaName = null;
	    }
	    return areaName;
    }

	private void startLocationTrackingForWeatherDetermination(WeatherActivity activity) {
		logger.i("starting gps tracking");
		
		progressIcon.setVisibility(View.VISIBLE);

		try {
			// The satellite status listener matters only for GPS; it feeds onGpsStatusChanged.
			if (locationProvider == LocationManager.GPS_PROVIDER) {
				logger.i("adding gps status listener");
				locationManager.addGpsStatusListener(activity);
			}
			
	        try {
				// Asks for updates at most every 500 ms with no minimum distance, so the first
				// position reported is taken. An invalid provider is reported with a toast, and
				// the last-known-location step below still runs.
				locationManager.requestLocationUpdates(locationProvider, 500, 0, activity);
			} catch (IllegalArgumentException e) {
				LastToastHolder.cancelLastToast();
				Toast toast = Toast.makeText(activity,
						Html.fromHtml("<font color='#ff0000'>" + getResources().getString(R.string.failedToTurnOnGps) + "</font>"), 
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
				toast.show();
				LastToastHolder.setLastToast(toast);

				// app not functioning, so stop progress icon
				progressIcon.setVisibility(View.INVISIBLE);
			}
	        
	        lastLocation = locationManager.getLastKnownLocation(locationProvider); 
	        if (lastLocation != null) {
	        	
	        	// a last known location younger than 5 minutes counts as a fix
	        	isGpsFix = System.currentTimeMillis() - lastLocation.getTime() < 300000;
	        	// A recent location is final: it is queried and tracking stops. An older one is
	        	// still queried, but with a refresh flag, and tracking goes on so
	        	// onLocationChanged can send a newer position.
	        	if (isGpsFix) {
	        		lastLocationMillis = SystemClock.elapsedRealtime();
	        		logger.i("we have a fix - last known location avail.");
					queryApi(lastLocation, false);
					stopGpsTracking(this);
	        	} else {
	        		lastLocationMillis = -1;
	        		logger.i("we have no fix - last known location avail.");
					queryApi(lastLocation, true);
	        	}
	        } else {
	        	// With no last known location there is nothing to query yet; the request for
	        	// updates stays active.
	        	lastLocationMillis = -1;
	        	logger.i("we have no fix and no last known location");

				// app not functioning, so stop progress icon
				progressIcon.setVisibility(View.INVISIBLE);
	        }
		} catch (SecurityException se) {
			LastToastHolder.cancelLastToast();
			Toast toast = Toast.makeText(activity,
					Html.fromHtml("<font color='#ff0000'>" + getResources().getString(R.string.failedToTurnOnGps) + "</font>"), 
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
			toast.show();
			LastToastHolder.setLastToast(toast);

			// app not functioning, so stop progress icon
			progressIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Only forwards to the Controller. The result comes back later through refreshWeatherInfo.
	 */
	private void queryApi(Location location, boolean tryToRefresh) {
		controller.getWeatherAsynchronously(location, tryToRefresh);
	}
	
	private void stopGpsTracking(WeatherActivity activity) {
		logger.i("stopping gps tracking");
		
		try {
			// Removes both the status listener and the update requests. It is called on the fix
			// path, after each location change and in onDestroy, so a repeated removal is
			// expected; IllegalArgumentException is ignored.
			locationManager.removeGpsStatusListener(activity);
			locationManager.removeUpdates(activity);
		} catch(IllegalArgumentException iae) {
			// ignore
		}
		
		logger.i("stopped gps tracking");
	}
	
	private void checkIfGpsIsEnabled() {
		// A null value means no permission result has been seen yet. The permission helper returns
		// false while it is still asking, and tracking is then started from
		// onRequestPermissionsResult.
		if (locationPermissionGranted == null) {
	   		if (Utilities.asyncCheckFineLocationRuntimePermission(this)) {
				if (locationProvider.equals(LocationManager.GPS_PROVIDER)
						&& !(locationManager.isProviderEnabled(locationProvider))) {
					Utilities.showGpsCheckDialog(this);
				} else {
					startLocationTrackingForWeatherDetermination(this);
				}
	   		}
	   		// if no permission could be acquired, we just do nothing
		}
	}
	
	
	@Override
	public void onLocationChanged(Location location) {
		// A null location is ignored and tracking goes on.
		if (location == null) {
			return;
		}
		lastLocation = location;
		lastLocationMillis = SystemClock.elapsedRealtime();
		
		logger.i("location changed to: " + location.getLatitude() + "/" + location.getLongitude());
		
		// Tracking is one-shot: the first reported location is queried, then updates stop.
		queryApi(lastLocation, false);
		
		stopGpsTracking(this);
	}
	
	
	@Override
	public void onStatusChanged(String providerName, int status, Bundle extras) {
		if (providerName.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
		} else if (providerName.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
		}
	}
	
	
	@Override
	public void onProviderEnabled(String providerName) {
		if (providerName.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
		} else if (providerName.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
		}
	}

	
	@Override
	public void onProviderDisabled(String providerName) {
		// Losing either provider clears the fix state, so the next satellite status check treats
		// the fix as gone.
		if (providerName.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			isGpsFix = false;
			lastLocationMillis = -1;
		} else if (providerName.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
			isGpsFix = false;
			lastLocationMillis = -1;
		}
	}


	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// Re-evaluates the fix on every satellite update from lastLocationMillis.
			checkIfGpsFixWasLost();
			if (isGpsFix) {
			}
			break;
			
		case GpsStatus.GPS_EVENT_STARTED:
			break;
			
		case GpsStatus.GPS_EVENT_STOPPED:
			break;
			
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			// Starts the fix clock, which checkIfGpsFixWasLost measures against.
			isGpsFix = true;
			lastLocationMillis = SystemClock.elapsedRealtime();
			break;
		}
	}
	
	// the fix counts as lost when the last location is older than 10 seconds
	private void checkIfGpsFixWasLost() {
		// With lastLocationMillis at -1 the fix is always lost. For example, a last location 12
		// 000 ms ago gives false, and 8 000 ms gives true.
		if (lastLocationMillis > 0) {
			isGpsFix = (SystemClock.elapsedRealtime() - lastLocationMillis) < 10000;
		} else {
			isGpsFix = false;
		}
	}
}
