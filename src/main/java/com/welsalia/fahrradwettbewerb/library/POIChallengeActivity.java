package com.welsalia.fahrradwettbewerb.library;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.util.Timer;

/**
 * everything that is common for POI challenges: 
 * - background handling
 * - handling the GPS controlled POI search thread
 * - menu handling
 *  
 */
public abstract class POIChallengeActivity extends BaseActivity {
	private static final Logger logger = Logger.getLogger(POIChallengeActivity.class);
	
	private LayoutInflater inflater;
	protected View layout;
	
	/**
	 * the POI type of this POI search activity -> will be set when the activity is created and then not be changed again
	 */
	protected POIType poiType;
	
	/** the id of this POI search challenge -> will be set when the activity is created and then not be changed again */
	protected Integer challengeId;

	/**
	 * the geo json layer of the POIs list - will be set by the map dialog 
	 * and required by the generic POI search thread for adding new POIs 
	 */
	private GeoJsonLayer poiLayerInGoogleMapInDialog;
	/** the id of the displayed route in the google map which is displayed in dialog - will be set by the map dialog and  required by the generic POI search thread for adding new POIs */
	private Integer routeIdInGoogleMapInDialog;
	
	/** 
	 * the descriptor for the on-icon for new found POIs 
	 * will be set by the map dialog and required by the generic POI search thread for adding new POIs
	 * */
	private BitmapDescriptor poiFoundIcon;
	
	private GenericPOISearchThread genericPOISearchThread;
	private LocationManager locationManager;
	
	private Controller controller;
	/** the image cache */
	protected ImageCache imageCache;
	/** the file cache*/
	protected FileCache fileCache;

	
	private Boolean locationPermissionGranted;

	private GoogleMap googleMapInDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		logger.i("creating activity");
		
		// poiType extra will be set when this POI stamp collection activity is started
		if (this.getIntent().getExtras() != null) {
			poiType = (POIType) this.getIntent().getExtras().get("poiType");
			// Bundle.getInt yields 0 when "challengeId" is absent, so challengeId is null only
			// when the intent has no extras at all.
			challengeId = this.getIntent().getExtras().getInt("challengeId");
		}
		
		logger.i("challengeId: " + challengeId);
		logger.i("poiType: " + poiType);
		
		// create image cache
		imageCache = new ImageCache(this);
		imageCache.init();
		
		// create file cache
		fileCache = new FileCache(getApplication(), false);
		fileCache.init();

		// create controller
		controller = new Controller(getApplication());
		
		// get layout inflater and use it to set the content of the page
		inflater = this.getLayoutInflater();
		layout = inflater.inflate(R.layout.poi_collection, null);
		setBackground(layout);
		setContentView(layout);
		
		// initialize location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		createDrawerMenu(StateHolder.getState());
		
		Utilities.checkForGooglePlayServiceProblems(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		logger.i("pausing activity");
	}

	
	@Override
	public void onResume() {
		super.onResume();
		logger.i("resuming activity");
		
		State state = StateHolder.getState();
		
		MyApplication app = (MyApplication) getApplication();
		// A missing poiType, or a challenge that is not enabled for the current region, sends the
		// user back to the timeline. finish() takes this activity off the back stack.
		if ((poiType == null) || !app.poiChallengeEnabledForPoiType(poiType, state.region)) {
			logger.w("poi challenge not enabled for poi type " + poiType + " -> going back to timeline");
			Intent intent = new Intent(POIChallengeActivity.this, TimelineActivity.class);
			startActivity(intent);
			this.finish();
		} else {
		
			// The list is rebuilt and the search retriggered on every resume, so coming back from
			// settings or the permission prompt picks up the current state.
			Utilities.buildPoiCollectionLevelBlockAndList(challengeId, this, layout, poiType, imageCache, fileCache);
			
			// do POI search/ triggers requests for permissions 
			triggerPOISearch(null, null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.i("destroying activity");
		
		// Stops the search thread when the activity is destroyed, so it does not keep running
		// after it.
		Utilities.stopPOISearchThread(genericPOISearchThread);
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		
		// Request codes 1 and 2 are both handled as the location permission result. Other codes
		// are ignored.
		switch (requestCode) {
			case Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
			case Constants.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					logger.i("#### location permission was just granted");
					
					// After a denial checkIfGpsIsEnabledAndStartSearchingForPOIs does nothing;
					// after this grant it starts the search again on resume and restart.
					locationPermissionGranted = true;
					
					// check if GPS is enabled
				    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						Utilities.showGpsCheckDialog(this);
					} else {
						// start/trigger generic POI search thread
			    		genericPOISearchThread = Utilities.startGenericPOISearchThread(poiType, challengeId, null, this, 
								controller, getFeedbackReceiver(), genericPOISearchThread, 
								imageCache, fileCache, null, null, null, null);
					}
				} else {
					logger.i("#### location permission was just denied");
					
					locationPermissionGranted = false;
				}
		}
	}
	
	/**
	 * will be called by subclass when POI search/ generic POI search thread has to be triggered
	 * 
	 */
	public void triggerPOISearch(Dialog feedbackDialog, Timer feedbackTimer) {
		State state = StateHolder.getState();
		
		// check if this poi challenge is currently enabled
		MyApplication app = (MyApplication) getApplication();
		if (app.poiChallengeEnabledForPoiType(poiType, state.region)) {
			// show generic POI search thread activation message only to test users
			if (state.username.equalsIgnoreCase("atest1")) {
				Toast searchTriggeredToast = Toast.makeText(this, Html.fromHtml("<font color='#000000'>poi search was triggered</font>"), Toast.LENGTH_SHORT);
				searchTriggeredToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
				searchTriggeredToast.show();
				LastToastHolder.setLastToast(searchTriggeredToast);
			}
			
			checkIfGpsIsEnabledAndStartSearchingForPOIs(feedbackDialog, feedbackTimer); 
		}
	}
	
	/**
	 * check for the required permissions - if all permissions are granted -> 
	 * check if GPS is enabled - if this is true -> start/trigger generic POI search thread
	 * 
	 */
	private void checkIfGpsIsEnabledAndStartSearchingForPOIs(Dialog feedbackDialog, Timer feedbackTimer) {
		
		// Acts unless the permission was denied; after a grant it starts the search again, e.g.
		// once GPS was switched on.
		if (!Boolean.FALSE.equals(locationPermissionGranted)) {
			// When this returns false nothing more happens here.
			if (Utilities.asyncCheckFineLocationRuntimePermission(this)) {
				// check if GPS is enabled
			    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// Without a feedback timer (resume, restart button) the GPS settings dialog is
					// shown. With one, only a long toast is shown.
					if (feedbackTimer == null) {
						Utilities.showGpsCheckDialog(this);
					} else {
						Toast gpsDisabledMsgToast = Toast.makeText(this, Html.fromHtml("<font color='#000000'>"+getResources().getString(R.string.gpsIsDisabled)+"</font>"), Toast.LENGTH_LONG);
						gpsDisabledMsgToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
						gpsDisabledMsgToast.show();
						LastToastHolder.setLastToast(gpsDisabledMsgToast);
					}
				} else {
					// start/trigger generic POI search thread
					genericPOISearchThread = Utilities.startGenericPOISearchThread(poiType, challengeId, routeIdInGoogleMapInDialog, this, 
							controller, getFeedbackReceiver(), genericPOISearchThread, 
							imageCache, fileCache, feedbackDialog, poiLayerInGoogleMapInDialog, poiFoundIcon, feedbackTimer);
				}
			}
		}
	}
	
	/**
	 * deliver the feedback interface implementation of the specific POI challenge activity
	 */
	protected abstract POISearchFeedbackReceiverActivity getFeedbackReceiver();
	

	/**
	 * Blinks the GPS icon and must be called repeatedly for that. While the search runs, the icon
	 * is visible in the second half of each second: elapsedRealtime 12_345_678 gives 678 > 500, so
	 * visible. The restart button appears only after the search has finished. In the first half of
	 * a second while the search runs, the button keeps its current visibility.
	 */
	protected void rebuildPOISearchFeedbackUi(boolean gpsFix, GpsReception gpsReception, boolean updateAfterSearchFinished, boolean newSearchItemFound) {
		// switch GPS search icon between "on" and "off" every second and search restart button
		View gpsSearchIcon = layout.findViewById(R.id.poiCollectionLevelsGpsSearchIcon);
		View gpsSearchRestartButton = layout.findViewById(R.id.poiCollectionLevelsGpsSearchRestartBtn);
		if (gpsSearchIcon != null) {
			if (!updateAfterSearchFinished && (SystemClock.elapsedRealtime()%1000 > 500)) {
				gpsSearchIcon.setVisibility(View.VISIBLE);
				if (gpsSearchRestartButton != null) {  // hide restart button if visible
					gpsSearchRestartButton.setVisibility(View.GONE);
				}
			} else {
				gpsSearchIcon.setVisibility(View.GONE);
				if ((gpsSearchRestartButton != null) && updateAfterSearchFinished){
					gpsSearchRestartButton.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// update poi collection UI data if required
		if (updateAfterSearchFinished && newSearchItemFound) {
			Utilities.buildPoiCollectionLevelBlockAndList(challengeId, this, layout, poiType, imageCache, fileCache);
		}
	}
	
	
	/**
	 * Restarts with no dialog and no timer, so disabled GPS leads to the settings dialog rather
	 * than a toast.
	 */
	public void poiCollectionLevelsGpsSearchRestartBtnWasClicked(View button) {
		triggerPOISearch(null, null);
	}


	public void setPoiLayerInGoogleMapInDialog(GeoJsonLayer poiLayerInGoogleMapInDialog) {
		this.poiLayerInGoogleMapInDialog = poiLayerInGoogleMapInDialog;
	}


	public void setRouteIdInGoogleMapInDialog(Integer routeIdInGoogleMapInDialog) {
		this.routeIdInGoogleMapInDialog = routeIdInGoogleMapInDialog;
	}


	public void setPoiFoundIcon(BitmapDescriptor poiFoundIcon) {
		this.poiFoundIcon = poiFoundIcon;
	}
	
	public void setGoogleMapInDialog(GoogleMap googleMapInDialog) {
		this.googleMapInDialog = googleMapInDialog;
	}
	
	public GoogleMap getGoogleMapInDialog() {
		return googleMapInDialog;
	}
	
	/**
	 * Only moves the camera when a GPS fix reports bearing and speed above 1.4 m/s. It keeps the
	 * current zoom, sets tilt to 50 and points along the movement. Any failure is logged and
	 * leaves the camera unchanged.
	 */
	public void updateCameraInMapDialog() {
		if (googleMapInDialog != null) {
			try {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						Location locationFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						
						// update camera bearing and target if speed > 1.4m/s (5km/h) and bearing/speed is available
						if (locationFix.hasBearing() && locationFix.hasSpeed() && (locationFix.getSpeed() > 1.4)) {
							CameraPosition currentCameraPos = googleMapInDialog.getCameraPosition();
							CameraPosition newCameraPosition = CameraPosition.builder(currentCameraPos)
									.zoom(currentCameraPos.zoom)
									.target(new LatLng(locationFix.getLatitude(), locationFix.getLongitude()))
									.tilt(50.0f)
									.bearing(locationFix.getBearing()).build();
							googleMapInDialog.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
						}
					}
				}
			} catch (Throwable e) {
				logger.e("failed to adjust camera bearing/target in map!", e);
			}
		}
	}

}
