/*
 * Hosts the whole ride-recording screen: choosing a bike, choosing an input mode, entering a
 * distance by hand, and GPS tracking in a normal or Dienstfahrt variant, each shown as one of
 * several stacked panels whose visibility is switched by hand. Shared progress lives in the object
 * returned by StateHolder.getState(), while the static currentlyShownView records which panel is
 * visible and steers the back, cancel and system-back handling. Before a ride starts, the activity
 * registers itself with the LocationManager only to show fix and reception quality. The start
 * button then starts and binds GpsTrackingService, and from then on distance, pause time, location
 * and POI finds are read from that service. rebuildTrackingUi refreshes the tracking panel from
 * the service and the state. Stopping freezes the totals into the *WhenStopWasRequested fields,
 * shows a result dialog or the Dienstfahrt result panel, and hands the values to the Controller
 * for saving.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.welsalia.fahrradwettbewerb.library.backend.Bike;
import com.welsalia.fahrradwettbewerb.library.backend.DienstfahrtPointData;
import com.welsalia.fahrradwettbewerb.library.backend.POIChallenge;
import com.welsalia.fahrradwettbewerb.library.util.AlertDialogCloseHandler;
import com.welsalia.fahrradwettbewerb.library.util.AlertDialogDecisionHandlerWithNeutralOption;
import com.welsalia.fahrradwettbewerb.library.util.AsyncAddressResolutionCallback;
import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lint's missing-permission check is suppressed for location calls; the runtime check happens in
 * checkIfGpsIsEnabled, and onRequestPermissionsResult picks up the same path once the user grants
 * it. The activity implements LocationListener itself so that it gets the GPS provider updates it
 * registers for in startCollectingGpsData.
 */
@SuppressWarnings("MissingPermission")
public class RecordActivity extends BaseFragmentActivity implements LocationListener {

	private static final Logger logger = Logger.getLogger(RecordActivity.class);

	/**
	 * Static, so the value outlives a single activity instance. initializeGpsTrackingView reads it
	 * in onCreate before this instance assigns it, and the back, cancel and tracking logic all
	 * branch on it.
	 */
	public static ShownView currentlyShownView;
	
	private Button kmEntryBikeManagementButton;
	private Button bikeSelectionBikeManagementButton;
	private Button zaehlerwechselButton;
	private Controller controller;
	private LayoutInflater inflater;

	private Integer selectedRzaValueUpdateEntry;

	/**
	 * SystemClock.elapsedRealtime() at the moment the start button began tracking; 0 means no ride
	 * is running, and rebuildTrackingUi then shows an elapsed time of 0.
	 */
	private long trackingStartMillis;
	private TextView currentAltitudeInfo;
	private TextView averageSpeedInfo;
	private TextView gpsTrackingInfo;
	private TextView trackingStatusInfo;
	private AlertDialog zaehlerwechselChangeDialog;

	
	/**
	 * Latest fix from this activity's own listener. It feeds the reception display before start
	 * and becomes the start point of a Dienstfahrt.
	 */
	private Location lastLocation;
	/**
	 * elapsedRealtime of the last fix that carried a speed value, or -1 when there is none;
	 * checkIfGpsFixWasLost turns it into isGpsFix.
	 */
	private long lastLocationMillis;
	private boolean isGpsFix;
	private LocationManager locationManager;
	private TextView gpsReceptionInfo;
	/**
	 * True from a start click until stopGpsTracking. The start button acts as start or stop
	 * depending on this flag.
	 */
	private boolean trackingWasStarted;
	private GoogleMap googleMapInDialog;
	/**
	 * The four *WhenStopWasRequested fields freeze the totals at the moment stop was requested, so
	 * the result dialog and the saved values do not move while the service keeps running.
	 */
	private float cumulatedDistanceWhenStopWasRequested;
	private float cumulatedVerticalDistanceWhenStopWasRequested;
	private long elapsedMillisWhenStopWasRequested;
	private long movingMillisWhenStopWasRequested;
	private TextView cumulatedVerticalDistanceInfo;
	/**
	 * trackingUiUpdateThreadShallRun tells onResume whether the thread stopped in onPause has to
	 * be started again.
	 */
	private TrackingUiUpdateThread trackingUiUpdateThread;
	private boolean trackingUiUpdateThreadShallRun;
	/**
	 * Start and stop data of a Dienstfahrt, gathered at start and in stopGpsTracking and sent by
	 * recordDienstfahrtTrackingResult. The auto-detected addresses are kept so that the save step
	 * can tell whether the user edited the text fields.
	 */
	private String dfStartTimestamp; // HH:MM DD.MM.YYYY
	private String dfStopTimestamp; // HH:MM DD.MM.YYYY
	private String automaticallyDetectedStartAddress;
	private String automaticallyDetectedStopAddress;
	private double dfStartLng;
	private double dfStartLat;
	private double dfStopLng;
	private double dfStopLat;
	/**
	 * Scratch fields that refreshGpsReceptionInfo and checkIfGpsFixWasLost use to pick between
	 * this activity's readings and the service's readings.
	 */
	private Location tmpLocation;
	private long tmpLastLocationMillis;
	private FileCache fileCache;
	private ImageCache imageCache;
	/**
	 * POI collection level of each challenge id at the start of tracking; finishTracking passes it
	 * on so that a level change during the ride can be detected.
	 */
	private Map<Integer, Integer> poiChallengeLevelWhenTrackingWasStarted = new HashMap<Integer, Integer>();
	/**
	 * Flags that keep the no-movement alert and the result dialog from being opened more than once
	 * per ride. trackingShallContinueAfterNoMovementAlert stays true after the user has answered
	 * the alert, until the next start.
	 */
	private AlertDialog noMovementAlertDialog;
	private boolean noMovementAlertDialogIsShown;
	private AlertDialog speedTooHighAlertDialog;
	private boolean trackingResultDialogIsShown;
	private boolean trackingShallContinueAfterNoMovementAlert;
	/**
	 * allPoiChallengeIds is refilled in every onResume. The two maps are filled by
	 * buildPoiChallengeBlocks: the counter view of each challenge and its stored find count before
	 * tracking.
	 */
	private List<Integer> allPoiChallengeIds = new ArrayList<Integer>();
    private Map<Integer, TextView> counterTextViewPerChallengeId = new HashMap<Integer, TextView>();
	private Map<Integer, Integer> initialFindCountPerChallengeId = new HashMap<Integer, Integer>();

	
	/**
	 * Holds the GNSS callback registered by startCollectingGpsData, so it can be unregistered on a
	 * restart, on start of tracking and in onDestroy.
	 */
	private GnssStatus.Callback mGnssStatusCallback;

	/**
	 * trackingServiceBound guards every use of trackingService, because the reference is not
	 * cleared when the connection ends.
	 */
	GpsTrackingService trackingService;
	boolean trackingServiceBound = false;

	/**
	 * Sets the bound flag once bindService, called from onStart or from the start button, has
	 * connected.
	 */
	private ServiceConnection trackingServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The cast holds only because GpsTrackingService hands out a LocalBinder in the same
			// process.
			GpsTrackingService.LocalBinder binder = (GpsTrackingService.LocalBinder) service;
			trackingService = binder.getService();
			trackingServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Only the flag is cleared. Later calls skip the service because they check
			// trackingServiceBound.
			trackingServiceBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        logger.i("creating activity");

        // Both caches are initialised before the POI challenge blocks, built inside
        // initializeGpsTrackingView below, load icons and found-POI lists through them.
        imageCache = new ImageCache(this);
        imageCache.init();

        fileCache = new FileCache(getApplication(), false);
		fileCache.init();

		((MyApplication)getApplication()).setRecordActivity(this);
		
		// The Controller performs the asynchronous saving of distances and found POIs for every
		// input mode.
		this.controller = new Controller(getApplication());
        inflater = getLayoutInflater();
        
        // Inflated without a parent; setBackground styles the root before it becomes the content
        // view.
        View rootView = inflater.inflate(R.layout.record_km, null);
        setBackground(rootView);
        
        setContentView(rootView);

		ImageView logoImage = (ImageView) findViewById(R.id.logoImage);

		// Not every layout variant contains the logo, so a missing view is tolerated.
		if (logoImage != null) {
			logoImage.setBackgroundResource(((MyApplication)getApplication()).getLogoResourceId());
		}

        final State state = StateHolder.getState();

    	final Button backButton = (Button) findViewById(R.id.backButton);
    	final TextView selectedBikeNameField = (TextView) findViewById(R.id.selectedBikeName);
    	final LinearLayout bikeSelection = (LinearLayout)findViewById(R.id.bikeSelection);
    	final ListView selectKmBikeSelectionListView = (ListView) findViewById(R.id.bikeSelectionList);
    	final View selectKmInputModeSelectionView = findViewById(R.id.inputModeSelection);
    	final View selectKmManualInputView = findViewById(R.id.manualInput);
    	final View selectKmGpsTrackingView = findViewById(R.id.gpsTracking);
    	final View dienstfahrtTrackingResultView = findViewById(R.id.dienstfahrtTrackingResult);

    	// The listeners are wired first and the panel visibility is decided afterwards.
    	// initializeGpsTrackingView therefore still sees the currentlyShownView value left by an
    	// earlier instance, or null.
    	initializeTopControlView(backButton, bikeSelection, selectKmInputModeSelectionView, selectKmManualInputView, selectKmGpsTrackingView, dienstfahrtTrackingResultView, state);
        
        initializeBikeSelectionView(backButton, selectedBikeNameField, bikeSelection, selectKmBikeSelectionListView, selectKmInputModeSelectionView, state);

        initializeInputModeSelection(backButton, bikeSelection, selectKmInputModeSelectionView, selectKmManualInputView, selectKmGpsTrackingView);

        initializeGpsTrackingView();
        
        // With exactly one bike it is selected automatically and the bike list is skipped, so the
        // screen opens on input mode selection.
        if (state.bikes != null && state.bikes.length == 1) {
        	
            // select bike index 0 automatically
            state.selectedBikeId = state.bikes[0].getS_Rad();
            state.selectedBikeName = state.bikes[0].getName();
            state.selectedBikeSubmissionType = state.bikes[0].getSubmission_type();
            
            selectedBikeNameField.setText(state.bikes[0].getName());
            selectKmInputModeSelectionView.setVisibility(View.VISIBLE);
            currentlyShownView = ShownView.INPUT_MODE_SELECTION;
            bikeSelection.setVisibility(View.INVISIBLE);
            
        } else if (state.bikes != null && state.bikes.length > 1) {
        	
            selectedBikeNameField.setText("");
        	bikeSelection.setVisibility(View.VISIBLE);
            currentlyShownView = ShownView.BIKE_SELECTION;
            selectKmInputModeSelectionView.setVisibility(View.INVISIBLE);
            
        } else {

            selectedBikeNameField.setText("");
			state.selectedBikeId = 0;	// do nothing then
        	bikeSelection.setVisibility(View.VISIBLE);
            currentlyShownView = ShownView.BIKE_SELECTION;
            selectKmInputModeSelectionView.setVisibility(View.INVISIBLE);
            LastToastHolder.cancelLastToast();
            Toast lastToast = Toast.makeText(this, Html.fromHtml("<font color='#ff0000'>" + getResources().getString(R.string.noBikesFound) + "</font>"), Toast.LENGTH_LONG);
        	lastToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
        	lastToast.show();
        	LastToastHolder.setLastToast(lastToast);
        }
        
        // The entry panels start hidden, whichever selection panel was chosen above.
        selectKmManualInputView.setVisibility(View.INVISIBLE);
        selectKmGpsTrackingView.setVisibility(View.INVISIBLE);
        dienstfahrtTrackingResultView.setVisibility(View.INVISIBLE);

        
        // A positive cumulated distance in the shared state at creation means an earlier ride was
        // neither saved nor discarded, so the user must decide before going on.
        if (state.cumulatedDistance > 0) {
        	
        	logger.i("unsaved gps tracking result found, showing 'save or discard' dialog");
 
        	showRecordUnsavedGpsTrackingResultDialog();
        }
        
        final RecordActivity thisActivity = this;
        
		// The dialog returned by Utilities is kept so that dismissZaehlerwechselDialog can close
		// it later.
		zaehlerwechselButton = (Button) findViewById(R.id.zaehlerwechselButton);
		zaehlerwechselButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				zaehlerwechselChangeDialog = Utilities.showZaehlerwechselDialog(thisActivity, controller, false, null, null, null, null);
			}
		});

		createDrawerMenu(state);
		
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	
    	// Any request that is not one of the two location requests is ignored.
    	if (requestCode != Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && requestCode != Constants.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
    		return;
    	}
    	
        // === If request is cancelled, the result arrays are empty. ===
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

        	logger.i("#### location permission was just granted");
        	
        	// Once permission is granted this continues the same branch as checkIfGpsIsEnabled:
        	// ask for GPS to be switched on, or start listening right away. locationManager was
        	// set during onCreate.
        	if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

        		showGpsCheckDialog();

        	} else {

            	startCollectingGpsData(this);
            }
        	
        } else {

        	logger.i("#### location permission was just denied");
		}
    }
	
	@Override
	public void onStop() {
		
        super.onStop();
        
		// Unbinding when the screen is no longer visible leaves a started foreground service
		// running. onStart binds again when the state flag says a ride is in progress.
		if (trackingServiceBound) {
			
        	logger.i("********** unbinding from tracking service");
        	
            unbindService(trackingServiceConnection);
            trackingServiceBound = false;
        }
    }
	
	@Override
	public void onStart() {
		
        super.onStart();

        // The flag is set by the start button and cleared by stopGpsTracking, so a return to the
        // screen reconnects only to a ride that is still running.
        if (StateHolder.getState().bindToTrackingServiceInRecordActivityOnStart) {

        	logger.i("********** binding to tracking service");

			Intent intent = new Intent(this, GpsTrackingService.class);
	        bindService(intent, trackingServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

	@Override
    public void onPause() {	//	called before the activity will obscured by another one

        super.onPause();

		// Sets the restart flag whether or not a ride is running, so every resume after a pause
		// starts the UI thread again.
		stopTrackingUiUpdateThreadButRememberToRestartItInOnResume();
    }

	@Override
	public void onResume() {
		
        super.onResume();
        
        logger.i("resuming record activity");
        
		final State state = StateHolder.getState();

    	List<POIChallenge> poiChallenges = ((MyApplication)getApplication()).getPOIChallenges();

		// Rebuilt on every resume so that rebuildTrackingUi refreshes the counter of each
		// challenge the application currently knows.
		allPoiChallengeIds.clear();

		for (POIChallenge poiChallenge : poiChallenges) {

			allPoiChallengeIds.add(poiChallenge.getId());
		}

    	final Button backButton = (Button) findViewById(R.id.backButton);
    	final Button cancelButton = (Button) findViewById(R.id.cancelButton);
    	final TextView selectedBikeNameField = (TextView) findViewById(R.id.selectedBikeName);
    	final LinearLayout bikeSelection = (LinearLayout)findViewById(R.id.bikeSelection);
    	final ListView bikeSelectionList = (ListView) findViewById(R.id.bikeSelectionList);
    	final View selectKmInputModeSelectionView = findViewById(R.id.inputModeSelection);

    	// The bike list is rebuilt because the bike management web view opened from this screen
    	// may have changed state.bikes.
    	initializeBikeSelectionView(backButton, selectedBikeNameField, bikeSelection, bikeSelectionList, selectKmInputModeSelectionView, state);
    	initializeManualInputView();

    	rebuildCumulatedDistance();

		final RecordActivity thisActivity = this;

        kmEntryBikeManagementButton = (Button) findViewById(R.id.bikeManagementButton);
        // The web view URL gets the user's API token as its t query parameter.
        kmEntryBikeManagementButton.setOnClickListener(new OnClickListener() {
 
			@Override
			public void onClick(final View v) {

				Utilities.showWebviewDialog(	
						thisActivity, 
						((MyApplication) getApplication()).getAppConfig().getWebviews().getBikes().getUrl() + "?t=" + 
						StateHolder.getState().userApiToken, 
						null, 
						false);
			}
		});

        bikeSelectionBikeManagementButton = (Button) findViewById(R.id.bikeSelectionBikeManagementButton);
        bikeSelectionBikeManagementButton.setOnClickListener(new OnClickListener() {
 
			@Override
			public void onClick(final View v) {

				if (((MyApplication) getApplication()).getAppConfig() != null) {

					String webviewUrl = ((MyApplication) getApplication()).getAppConfig().getWebviews().getBikes().getUrl() + "?t=" + StateHolder.getState().userApiToken;

					Utilities.showWebviewDialog(thisActivity, webviewUrl, null, false);

				} else {

					logger.e("####################### appConfig is null!!!!");
				}
			}
		});

		// Another screen can leave an action here to be performed on return. "finish" leaves
		// through the cancel path. With one bike, the matching input button is clicked at once.
		// With several bikes or none, the screen is reset to bike selection and the action is left
		// pending, so that the bike list's item click handler performs it.
		if (state != null && state.actionToPerformWhenResumingRecordActivity != null) {

			logger.i("processing state.actionToPerformWhenResumingRecordActivity: " + state.actionToPerformWhenResumingRecordActivity);

			if (state.actionToPerformWhenResumingRecordActivity.equals("finish")) {

				state.actionToPerformWhenResumingRecordActivity = null;

				logger.i("***** in onResume ****** this activity needs to be finished");

				// The cancel click also catches the case of a running ride with distance, which
				// asks for confirmation first.
				cancelButton.performClick();

			} else if (state.bikes != null && state.bikes.length == 1) {

				final Button trackingButton = (Button) findViewById(R.id.trackingButton);

				if (state.actionToPerformWhenResumingRecordActivity.equals("startTracking")) {

					state.actionToPerformWhenResumingRecordActivity = null;

					trackingButton.performClick();

				} else if (state.actionToPerformWhenResumingRecordActivity.equals("showManualInput")) {

					state.actionToPerformWhenResumingRecordActivity = null;

					final Button enterValuesButton = (Button) findViewById(R.id.enterValuesButton);
					enterValuesButton.performClick();

				} else {

					logger.e("####### unrecognized actionToPerformWhenResumingRecordActivity: " + state.actionToPerformWhenResumingRecordActivity);
					state.actionToPerformWhenResumingRecordActivity = null;
				}
					
			} else {

				// With no single bike to assume, any earlier selection is dropped, so the pending
				// action waits for an explicit choice in the list.
				state.selectedBikeId = 0;
				selectedBikeNameField.setText("");
				bikeSelection.setVisibility(View.VISIBLE);
				currentlyShownView = ShownView.BIKE_SELECTION;
				selectKmInputModeSelectionView.setVisibility(View.INVISIBLE);
				
			}
		}

		logger.i("~~~~~~~~~~~~~~ trackingUiUpdateThreadShallRun: " + trackingUiUpdateThreadShallRun);

		// Restarts the thread that onPause stopped, and also one that startCollectingGpsData
		// started before the screen was paused.
		if (trackingUiUpdateThreadShallRun) {
			
			startOrRestartTrackingUiUpdateThread();
		}
	}

	@Override
	public void onDestroy() {

        super.onDestroy();
        logger.i("destroying activity");

		// Passing true to stopGpsTracking clears the cumulated distance in the shared state, so a
		// ride still in progress is discarded when the activity is destroyed, and the foreground
		// service is told to stop.
		stopTrackingUiUpdateThread();

		stopGpsTracking(this, (Button) findViewById(R.id.toggleTrackingButton), true);

		// The screen's own GPS listeners end with it.
		if (mGnssStatusCallback != null) {
			locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
			locationManager.removeUpdates(this);
		}
	}
	
    @Override
    public void onBackPressed() {

		final Button backButton = (Button) findViewById(R.id.backButton);
		final Button cancelButton = (Button) findViewById(R.id.cancelButton);

		logger.i("resetting quickEntryValueToUseWhenResumingRecordActivity");

        // Leaving the screen drops any quick entry value, so it is not prefilled on the next
        // visit.
        StateHolder.getState().quickEntryValueToUseWhenResumingRecordActivity = -1;
        
        // During tracking, system back goes through the cancel button, so a ride with distance
        // needs confirmation before it is thrown away.
        if (currentlyShownView == ShownView.GPS_TRACKING || currentlyShownView == ShownView.DIENSTFAHRT_TRACKING) {

        	cancelButton.performClick();
        	
        } else {

        	super.onBackPressed();
        }
    }

    private void initializeTopControlView(final Button backButton, final View bikeSelection, final View inputModeSelection, final View manualInputView, final View gpsTrackingView, final View dienstfahrtTrackingResultView, final State state) {
    	
    	final Button cancelButton = (Button) findViewById(R.id.cancelButton);
    	final TextView selectedBikeNameField = (TextView) findViewById(R.id.selectedBikeName);
    	final RecordActivity thisActivity = this;
    	
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				logger.i("resetting quickEntryValueToUseWhenResumingRecordActivity");

		        StateHolder.getState().quickEntryValueToUseWhenResumingRecordActivity = -1;

		        // Back steps one panel up the hierarchy: tracking or manual entry lead to input
		        // mode selection, which leads to the bike list, or leaves the screen when there is
		        // only one bike.
		        switch (currentlyShownView) {
					// The bike list is the top panel, so back leaves the screen through the cancel
					// path.
					case BIKE_SELECTION:

						selectedBikeNameField.setText("");
						cancelButton.performClick();

						break;
					case INPUT_MODE_SELECTION:

						// With a single bike the bike list was skipped on the way in, so back
						// leaves the screen instead of showing it.
						if (state.bikes != null && state.bikes.length == 1) {

		        			cancelButton.performClick();
						
						} else if (state.bikes != null && state.bikes.length > 1) {

			                selectedBikeNameField.setText("");
			            	bikeSelection.setVisibility(View.VISIBLE);
			                currentlyShownView = ShownView.BIKE_SELECTION;
			                inputModeSelection.setVisibility(View.INVISIBLE);

		        		} else {

				        	cancelButton.performClick();
				        	LastToastHolder.cancelLastToast();
							Toast lastToast = Toast.makeText(thisActivity, Html.fromHtml("<font color='#ff0000'>" + getResources().getString(R.string.noBikesFound) + "</font>"), Toast.LENGTH_LONG);
				        	lastToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
				        	lastToast.show();
				        	LastToastHolder.setLastToast(lastToast);
		        		}

						break;
					case MANUAL_INPUT:

			        	inputModeSelection.setVisibility(View.VISIBLE);
                        currentlyShownView = ShownView.INPUT_MODE_SELECTION;
			        	manualInputView.setVisibility(View.INVISIBLE);

						break;
				    // The back button is hidden while a ride runs, so this case is normally
				    // reached on the tracking panel before a start. It still resets the start time
				    // and POI counters, stops listening and clears the cumulated distance.
				    case GPS_TRACKING:
					case DIENSTFAHRT_TRACKING:

						logger.i("+++++++++ back button click during tracking");

						inputModeSelection.setVisibility(View.VISIBLE);
						currentlyShownView = ShownView.INPUT_MODE_SELECTION;
			        	gpsTrackingView.setVisibility(View.INVISIBLE);
			        	dienstfahrtTrackingResultView.setVisibility(View.INVISIBLE);

						trackingStartMillis = 0;

						if (trackingServiceBound) {

							trackingService.resetFoundPOIsSinceTrackingWasStarted();
						}

						rebuildTrackingUi();
				        stopTrackingUiUpdateThread();
				        stopGpsTracking(thisActivity, (Button)findViewById(R.id.toggleTrackingButton), true);

						break;
					default:
						break;
		        }
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				logger.i("cancel button was clicked");
				
				final State state = StateHolder.getState();

				logger.i("resetting quickEntryValueToUseWhenResumingRecordActivity");

				state.quickEntryValueToUseWhenResumingRecordActivity = -1;

				// Confirmation is asked only when a started ride has a positive distance.
				// Otherwise the screen is left at once.
				if (trackingWasStarted && state.cumulatedDistance > 0) {
					
					showCancelRecordingDialog();
					
				} else {
					
					// The bell request is used up here, so it is passed to the timeline only once.
					if (state.playBikeBellSoundBecauseValueWasRecorded) {
						
						state.playBikeBellSoundBecauseValueWasRecorded = false;
						cancelRecording(true);
						
					} else {

						cancelRecording(false);
					}
				}
			}
		});
    }
    
    /**
     * Resets the panels, opens the timeline and finishes this activity. The tracking cleanup after
     * finish() still runs, because finish() only schedules the end of the activity and returns.
     */
    private void cancelRecording(boolean playBikeBell) {

        logger.i("########## cancelRecording() was called");

		final State state = StateHolder.getState();

    	final View bikeSelection = findViewById(R.id.bikeSelection);
    	final View selectKmInputModeSelectionView = findViewById(R.id.inputModeSelection);
    	final View selectKmManualInputView = findViewById(R.id.manualInput);
    	final View selectKmGpsTrackingView = findViewById(R.id.gpsTracking);
    	final View dienstfahrtTrackingResultView = findViewById(R.id.dienstfahrtTrackingResult);
        final TextView selectedBikeNameField = (TextView) findViewById(R.id.selectedBikeName);
        
        // Same panel choice as in onCreate: one bike leads to mode selection, any other count to
        // the bike list.
        if (state.bikes != null && state.bikes.length == 1) {
        
        	selectKmInputModeSelectionView.setVisibility(View.VISIBLE);
            currentlyShownView = ShownView.INPUT_MODE_SELECTION;
        	bikeSelection.setVisibility(View.INVISIBLE);
        	
        } else if (state.bikes != null && state.bikes.length > 1) {
        
        	selectedBikeNameField.setText("");
        	bikeSelection.setVisibility(View.VISIBLE);
            currentlyShownView = ShownView.BIKE_SELECTION;
        	selectKmInputModeSelectionView.setVisibility(View.INVISIBLE);
        	
        } else {
            
        	selectedBikeNameField.setText("");
        	bikeSelection.setVisibility(View.VISIBLE);
            currentlyShownView = ShownView.BIKE_SELECTION;
        	selectKmInputModeSelectionView.setVisibility(View.INVISIBLE);
        }

        selectKmManualInputView.setVisibility(View.INVISIBLE);
    	selectKmGpsTrackingView.setVisibility(View.INVISIBLE);
    	dienstfahrtTrackingResultView.setVisibility(View.INVISIBLE);

    	Intent intent = new Intent(this, TimelineActivity.class);
    	
    	// The timeline receives the extra only when requested, for example after a ride of zero
    	// distance ended through finishTracking.
    	if (playBikeBell) {
        	
    		intent.putExtra("playBikeBellSound", true);
    	}
    	
        startActivity(intent);

        logger.i("§§§§ finishing activity §§§§");
        
        finish();

		this.trackingStartMillis = 0;

		if (trackingServiceBound) {

			trackingService.resetFoundPOIsSinceTrackingWasStarted();
		}

		// Cleanup order: the UI is refreshed with the start time already 0, the update thread is
		// stopped, and stopGpsTracking with true unbinds, stops the service and clears the
		// distance.
		rebuildTrackingUi();
        stopTrackingUiUpdateThread();
        stopGpsTracking(this, (Button)findViewById(R.id.toggleTrackingButton), true);
    }
    
	private void initializeBikeSelectionView(final Button backButton, final TextView selectedBikeNameField, final View bikeSelection, final ListView selectKmBikeSelectionListView, final View selectKmInputModeSelectionView, final State state) {

		ListView bikeSelectionList = (ListView) findViewById(R.id.bikeSelectionList);

		bikeSelectionList.setBackgroundResource(((MyApplication)getApplication()).getDefaultBackgroundResourceId());

		// The adapter shows bike names, and the click handler casts the clicked item back to that
		// name.
		selectKmBikeSelectionListView.setAdapter(new BikeListArrayAdapter(this, state.bikes));

		selectKmBikeSelectionListView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			  final State state = StateHolder.getState();
			  
			  String bikeName = (String) parent.getItemAtPosition(position);
			  
			  // Bikes are matched by name and the first match wins, so with two bikes of the same
			  // name the first one in state.bikes is selected.
			  for (Bike bike : state.bikes) {
				  
				  if (bike.getName().equals(bikeName)) {
				
					  selectedBikeNameField.setText(bike.getName());
					  
					  state.selectedBikeId = bike.getS_Rad();
					  state.selectedBikeName = bike.getName();
					  state.selectedBikeSubmissionType = bike.getSubmission_type();
					  
					  logger.i("selected bike id: " + state.selectedBikeId);
                      logger.i("selected bike name: " + state.selectedBikeName);
					  logger.i("selected bike submission type: " + state.selectedBikeSubmissionType);
					  
					  break;
				  }
			  }

			  // Rebuilt after selection because the label, the counter-change button and the quick
			  // entry prefill depend on the chosen bike's submission type.
			  initializeManualInputView();

			  // If another screen left an action pending, it is run instead of showing mode
			  // selection. With no bike id set, neither the action runs nor the panel changes.
			  if (state != null && state.actionToPerformWhenResumingRecordActivity != null) {

			  	if (state.bikes != null && state.selectedBikeId != 0) {

					if (state.actionToPerformWhenResumingRecordActivity.equals("startTracking")) {

						state.actionToPerformWhenResumingRecordActivity = null;

						final Button trackingButton = (Button) findViewById(R.id.trackingButton);
						trackingButton.performClick();

					} else if (state.actionToPerformWhenResumingRecordActivity.equals("showManualInput")) {

						state.actionToPerformWhenResumingRecordActivity = null;

						final Button enterValuesButton = (Button) findViewById(R.id.enterValuesButton);
						enterValuesButton.performClick();

					} else {

						logger.e("####### unrecognized actionToPerformWhenResumingRecordActivity: " + state.actionToPerformWhenResumingRecordActivity);
						state.actionToPerformWhenResumingRecordActivity = null;
					}
				}

			  } else {

				  bikeSelection.setVisibility(View.INVISIBLE);
				  selectKmInputModeSelectionView.setVisibility(View.VISIBLE);
				  currentlyShownView = ShownView.INPUT_MODE_SELECTION;
			  }
			}
		});
	}
	
	private void initializeInputModeSelection(final Button backButton, final View bikeSelection, final View inputModeSelection, final View manualInputView, final View gpsTrackingView) {
    	
    	final Button selectKmEnterValuesButton = (Button) findViewById(R.id.enterValuesButton);
    	final Button selectKmTrackingButton = (Button) findViewById(R.id.trackingButton);
    	final Button selectKmUpdateEntriesButton = (Button) findViewById(R.id.updateEntriesButton);
    	final Button selectKmDienstfahrtButton = (Button) findViewById(R.id.dienstfahrtButton);

		selectKmEnterValuesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Switches panels and remembers the manual mode in the shared state.
				bikeSelection.setVisibility(View.INVISIBLE);
				inputModeSelection.setVisibility(View.INVISIBLE);
			  	manualInputView.setVisibility(View.VISIBLE);
			  	currentlyShownView = ShownView.MANUAL_INPUT;

			  	StateHolder.getState().lastSelectedInputMode = Constants.INPUT_MODE_MANUAL;
			}
		});

		// Tracking is offered only where the application enables it for the user's region;
		// otherwise the button is removed from the layout.
		if (((MyApplication)getApplication()).gpsTrackingEnabled(StateHolder.getState().region)) {

			selectKmTrackingButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					logger.i("############# tracking input mode button was clicked");
					bikeSelection.setVisibility(View.INVISIBLE);
					inputModeSelection.setVisibility(View.INVISIBLE);
					gpsTrackingView.setVisibility(View.VISIBLE);
					currentlyShownView = ShownView.GPS_TRACKING;
					findViewById(R.id.whatIsARideToWorkInfoButton).setVisibility(View.GONE);
					if (Utilities.userParticipatesInRzaAndRecordingIsAllowedForDate(new Date())) {
						findViewById(R.id.gpsTrackingRzaInfoText).setVisibility(View.GONE);
					} else {
						findViewById(R.id.gpsTrackingRzaInfoText).setVisibility(View.GONE);
					}
					StateHolder.getState().lastSelectedInputMode = Constants.INPUT_MODE_TRACKING;

					// Showing the tracking panel also starts the permission and GPS checks, so the
					// reception display runs before the user presses start.
					checkIfGpsIsEnabled();
				}
			});

		} else {

			selectKmTrackingButton.setVisibility(View.GONE);
		}

		final RecordActivity thisActivity = this;
		selectKmUpdateEntriesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Changing entries is not done here: an info dialog offers to go to the timeline,
				// filtered to distances, and closes this screen.
				Utilities.showGenericInfoDialog(thisActivity, getResources().getString(R.string.info), getResources().getString(R.string.updateEntriesInfoText), getResources().getString(R.string.goToTimeline), new AlertDialogCloseHandler() {

					@Override
					public void handleCloseAction() {

						Intent intent = new Intent(thisActivity, TimelineActivity.class);
						StateHolder.getState().timelineFilterOnlyDistances = true;
						startActivity(intent);

						logger.i("§§§§ finishing activity §§§§");
						finish();
					}
				});
			}
		});

		// The Dienstfahrt button exists only where the region enables it. It shows the same
		// tracking panel, and currentlyShownView tells the two modes apart later.
		if (((MyApplication)getApplication()).dienstfahrtenEnabled(StateHolder.getState().region)) {
			
			selectKmDienstfahrtButton.setVisibility(View.VISIBLE);
			
			selectKmDienstfahrtButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					inputModeSelection.setVisibility(View.INVISIBLE);
					gpsTrackingView.setVisibility(View.VISIBLE);
					currentlyShownView = ShownView.DIENSTFAHRT_TRACKING;
					findViewById(R.id.whatIsARideToWorkInfoButton).setVisibility(View.VISIBLE);
					findViewById(R.id.gpsTrackingRzaInfoText).setVisibility(View.GONE);

				  	StateHolder.getState().lastSelectedInputMode = Constants.INPUT_MODE_DIENSTFAHRT;
				  	
				  	checkIfGpsIsEnabled();
				}
			});
		}
	}
	
	private void initializeManualInputView() {
    
		final RecordActivity thisActivity = this;
    	final State state = StateHolder.getState();

    	final Button selectDateButton = (Button) findViewById(R.id.datePickerButton);
    	// The submission date is reset to today on every call. The shared state keeps the month
    	// 1-based, while Calendar.MONTH is 0-based.
    	Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        state.submissionDateYear = year;
        state.submissionDateMonth = (month+1);
        state.submissionDateDay = day;

		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        selectDateButton.setText(formatter.format(c.getTime()));

        selectDateButton.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), ((MyApplication)getApplication()).getDateEntryImgResourceId(), null), null, null, null);
        selectDateButton.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

    	final EditText distanceOrReadingField = (EditText) findViewById(R.id.distanceOrReadingField);

		distanceOrReadingField.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), ((MyApplication)getApplication()).getKmEntryImgResourceId(), null), null, null, null);
    	distanceOrReadingField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

    	final View distanceOrReadingFieldAndLabel = findViewById(R.id.distanceOrReadingFieldAndLabel);
    	final LinearLayout.LayoutParams distanceOrReadingFieldLayoutParams = (LinearLayout.LayoutParams)distanceOrReadingFieldAndLabel.getLayoutParams();
    	final View verticalDistanceFieldAndLabel = findViewById(R.id.verticalDistanceFieldAndLabel);

    	// set margin between horizontal and vertical distance entry field
		float scale = getResources().getDisplayMetrics().density;
		// 2 dp converted to pixels, for example 6 px at a density of 3.
		distanceOrReadingFieldLayoutParams.rightMargin = (int) (2 * scale);
    	distanceOrReadingFieldAndLabel.setLayoutParams(distanceOrReadingFieldLayoutParams);

		verticalDistanceFieldAndLabel.setVisibility(View.VISIBLE);

    	final EditText verticalDistanceField = (EditText) findViewById(R.id.verticalDistanceField);

		verticalDistanceField.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), ((MyApplication)getApplication()).getVerticalMetersEntryImgResourceId(), null), null, null, null);
		verticalDistanceField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

    	final EditText commentField = (EditText) findViewById(R.id.commentTextfield);

    	commentField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());
    	
    	TextView enterReadingOrDistanceLabel = (TextView) findViewById(R.id.enterDistanceOrReadingLabel);

    	// Bikes of type "Zaehlerstand" take a counter reading instead of a distance, and only they
    	// show the counter-change button.
    	if (state.selectedBikeSubmissionType != null && state.selectedBikeSubmissionType.equals("Zaehlerstand")) {
    
    		enterReadingOrDistanceLabel.setText(getResources().getString(R.string.pleaseEnterReading));
    		zaehlerwechselButton.setVisibility(View.VISIBLE);

    	} else {
    		
    		enterReadingOrDistanceLabel.setText(getResources().getString(R.string.pleaseEnterDistance));
    		zaehlerwechselButton.setVisibility(View.GONE);
    	}
    	
        // A value of -1 or 0 means no quick entry. A positive value is prefilled only if it was
        // captured for the same submission type as the selected bike; otherwise the field is
        // cleared.
        if (state.quickEntryValueToUseWhenResumingRecordActivity > 0) {
        	
        	if (state.quickEntrySubmissionType != null && state.quickEntrySubmissionType.equals(state.selectedBikeSubmissionType)) {
        		
                distanceOrReadingField.setText(Utilities.getStandardNumberStr(state.quickEntryValueToUseWhenResumingRecordActivity));
            	
        	} else {
        		
        		distanceOrReadingField.setText("");
        	}
        }
    	
    	state.usesFacebook = false;
    	
		final Button saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Disabled at once so that a double tap cannot submit twice. Each validation
				// failure below turns it back on.
				saveButton.setEnabled(false);
				
  				state.usesFacebook = false;

				// Gives zero-padded day.month.year, the form the Controller receives as submission
				// date.
				String submissionDate = String.format(Locale.GERMAN, "%02d.%02d.%04d", state.submissionDateDay, state.submissionDateMonth, state.submissionDateYear);

				String distInput = distanceOrReadingField.getText().toString();
				String distStr = Utilities.sanitizeFloatString(distInput);
				String vertDistStr = verticalDistanceField.getText().toString();
				String comment = commentField.getText().toString();

				// An empty distance counts as 0 km further down.
				if (distStr.trim().equals("")) {

					distStr = null;
				}

				// Blank input, or the literal text "null", counts as no vertical distance, and
				// null is passed on to the Controller.
				if (vertDistStr.trim().equals("") || vertDistStr.trim().equals("null")) {

					vertDistStr = null;
				}

        			Integer vertDist = 0;
        			
        			try {

            			// A malformed distance or a non-integer vertical value raises
            			// NumberFormatException, caught below; the toast then shows both raw
            			// inputs.
            			float distance = distStr == null ? 0 : Float.parseFloat(distStr);
            			vertDist = (vertDistStr == null ? null : Integer.parseInt(vertDistStr));
            			
            			// The chosen day keeps the current time of day, so a date of today
            			// compares as not after now and is accepted, while any later day is
            			// rejected.
            			Calendar cal = Calendar.getInstance();
            			cal.set(Calendar.YEAR, state.submissionDateYear);
            			cal.set(Calendar.MONTH, state.submissionDateMonth-1);
            			cal.set(Calendar.DAY_OF_MONTH, state.submissionDateDay);
            			logger.i("cal: " + cal.getTime());
            			
            			if (cal.after(Calendar.getInstance())) {
            				
            				LastToastHolder.cancelLastToast();
            				Toast lastToast = Toast.makeText(thisActivity, Html.fromHtml("<font color='#ff0000'>" + getResources().getString(R.string.futureDateNotAllowed) + "</font>"), Toast.LENGTH_LONG);
                        	lastToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
                        	lastToast.show();
                        	LastToastHolder.setLastToast(lastToast);
            				saveButton.setEnabled(true);
            				return;

            			} else {

                			// The pause time is 0 and both trailing flags are false for a manual
                			// entry. The GPS result passes true and false, and the Dienstfahrt
                			// result passes true and true.
                			controller.recordValueAsynchronously(thisActivity, distance, vertDist, 0, StateHolder.getState().selectedBikeId, submissionDate, StateHolder.getState().selectedBikeSubmissionType, false, false, comment, null, null);
            				
            			}

					} catch (NumberFormatException nfe) {

        				LastToastHolder.cancelLastToast();
    					String errorMsg = getResources().getString(R.string.invalidValue) + distInput + " km / " + getResources().getString(R.string.verticalMeters) + ": " + vertDistStr + " m";
			        	Toast lastToast = Toast.makeText(thisActivity, Html.fromHtml("<font color='#ff0000'>" + errorMsg + "</font>"), Toast.LENGTH_LONG);
			        	lastToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
			        	lastToast.show();
			        	LastToastHolder.setLastToast(lastToast);
        				saveButton.setEnabled(true);
        			}
				
				// Runs after every click, including the rejected ones that return early are
				// excluded since they leave via return before this line.
				state.quickEntryValueToUseWhenResumingRecordActivity = -1;
			}
		});
	}

	private void initializeGpsTrackingView() {

    	final State state = StateHolder.getState();

		// Called only from onCreate, so each activity instance adds the challenge blocks once.
		buildPoiChallengeBlocks(state);

		// The POI section is hidden when there are no challenges or when the leftover view value
		// marks Dienstfahrt tracking.
		if (state.poiChallengesConfig != null && state.poiChallengesConfig.length > 0 && currentlyShownView != ShownView.DIENSTFAHRT_TRACKING) {

			findViewById(R.id.gpsTrackingPoiChallengesContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.poiTrackingInfoText).setVisibility(View.VISIBLE);

		} else {

			findViewById(R.id.gpsTrackingPoiChallengesContainer).setVisibility(View.GONE);
			findViewById(R.id.poiTrackingInfoText).setVisibility(View.GONE);
		}

		currentAltitudeInfo = (TextView) findViewById(R.id.currentAltitude);
		averageSpeedInfo = (TextView) findViewById(R.id.gpsTrackingAverageSpeed);
		averageSpeedInfo.setText(Utilities.getStandardNumberStr(0.0) + " km/h");

		gpsTrackingInfo = (TextView) findViewById(R.id.gpsTrackingInfoText);
		trackingStatusInfo = ((TextView) findViewById(R.id.trackingStatusInfoText));
		gpsReceptionInfo = (TextView) findViewById(R.id.gpsReceptionInfo);
		cumulatedVerticalDistanceInfo = (TextView) findViewById(R.id.cumulatedVerticalDistance);
		
		gpsReceptionInfo.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_gps_bad, null), null, null, null);
		gpsReceptionInfo.setText("");

		// Kept in a field because the permission callback, the start button and onDestroy all use
		// it.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		if (Utilities.userParticipatesInRzaAndRecordingIsAllowedForDate(new Date())) {
			findViewById(R.id.gpsTrackingRzaInfoText).setVisibility(View.GONE);
		} else {
			findViewById(R.id.gpsTrackingRzaInfoText).setVisibility(View.GONE);
		}

		final Button pauseButton = (Button) findViewById(R.id.pauseButton);
		pauseButton.setText(getResources().getString(R.string.pause));

		pauseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Pause and unpause do nothing until a ride has been started.
				if (trackingWasStarted) {

					pauseTracking();
				}
			}
		});

		final Button unpauseButton = (Button) findViewById(R.id.unpauseButton);
		unpauseButton.setText(getResources().getString(R.string.unpause));

		unpauseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (trackingWasStarted) {

					continueTracking();
				}
			}
		});

		final CheckBox keepScreenOnCheckbox = (CheckBox) findViewById(R.id.keepScreenOnCheckbox);

		keepScreenOnCheckbox.setChecked(state.keepScreenOnWhileRecording);

		// The choice is stored in the shared state and applied to the window at once. The start
		// button applies it again, and stopGpsTracking clears the flag.
		keepScreenOnCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

				state.keepScreenOnWhileRecording = isChecked;

				if (isChecked) {

					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				} else {

					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});

		final Button startButton = (Button) findViewById(R.id.toggleTrackingButton);
		startButton.setText(getResources().getString(R.string.start));
		
		trackingStatusInfo.setText(getResources().getString(R.string.gpsTrackingIsInactive));
		
		final RecordActivity thisActivity = this;

		startButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (trackingWasStarted) {

					finishTracking();

				} else {

					logger.i("############## start tracking button was clicked ##############");

					// The activity's own listeners are removed at start. From here on the service
					// supplies location and fix data. The exception is ignored for the case that
					// nothing was registered.
					try {

						locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
						locationManager.removeUpdates(	 thisActivity);
					} catch (IllegalArgumentException e) {
						// can be cause by the fact that there was no previous active gps tracking
					}

					if (keepScreenOnCheckbox.isChecked()) {

						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					// Per-ride flags are reset so that the alerts and the result dialog may appear
					// again in this ride.
					trackingWasStarted =true;
					noMovementAlertDialogIsShown = false;
					trackingResultDialogIsShown = false;
					trackingShallContinueAfterNoMovementAlert = false;
					trackingStartMillis = SystemClock.elapsedRealtime();

					List<POIChallenge> poiChallenges = ((MyApplication)getApplication()).getPOIChallenges();

					// Takes each challenge's level from the finds stored before the ride, so that
					// finishTracking can compare it with the level after the ride.
					for (POIChallenge poiChallenge : poiChallenges) {

						List<String> foundPOIsIds = Utilities.getFoundPOIIds(poiChallenge.getPoiType(), poiChallenge.getId(), state, thisActivity.getApplication(), fileCache);

						poiChallengeLevelWhenTrackingWasStarted.put(poiChallenge.getId(), Utilities.getPOICollectionLevel(poiChallenge.getPoiType(), poiChallenge.getId(), foundPOIsIds.size()));
					}

					trackingStatusInfo.setText(getResources().getString(R.string.gpsTrackingIsActive));
					startButton.setText(getResources().getString(R.string.stop));

					// The bike is stored together with the distance, so that
					// showRecordUnsavedGpsTrackingResultDialog can save a ride whose screen was
					// closed.
					state.cumulatedDistanceBikeId = state.selectedBikeId;
					state.cumulatedDistanceBikeName = state.selectedBikeName;

					if (((MyApplication) getApplication()).dienstfahrtenEnabled(StateHolder.getState().region)) {

						if (currentlyShownView == ShownView.DIENSTFAHRT_TRACKING) {
							dfStartTimestamp = Utilities.getHHMMDDMMYYYYTimestamp();

							// The start point is the activity's last own fix. The Dienstfahrt
							// start button is enabled only while rebuildTrackingUi sees a fix, but
							// a null location is still skipped. The address is resolved
							// asynchronously into the start address field, and the resolved text
							// is kept for comparison on save.
							if (lastLocation != null) {

								dfStartLat = lastLocation.getLatitude();
								dfStartLng = lastLocation.getLongitude();

								Utilities.getAddressForLocationAndFillTextFieldAsync(lastLocation, thisActivity, R.id.rideToWorkStartAddress, null, new AsyncAddressResolutionCallback() {

									@Override
									public void onAddressResolution(String address) {
										automaticallyDetectedStartAddress = address;
									}
								});
							}
						}
					}

					state.cumulatedDistanceDate = Utilities.getDDMMYYYYDate();
					
					// Hidden while a ride runs, so a ride can end only through the stop button,
					// the cancel path or system back.
					findViewById(R.id.backButton).setVisibility(View.GONE);
					
					Ghettoblaster.playBikeBellSound(thisActivity);

					Intent intent = new Intent(thisActivity, GpsTrackingService.class);
					intent.setAction("START_FOREGROUND_ACTION");

					intent.putExtra("appNameStringId", ((MyApplication)getApplication()).getAppNameStringId());

					// From API 26 on, a service started from the app has to be started as a
					// foreground service.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

						logger.i("Starting the service in >=26 Mode");
						startForegroundService(intent);

					} else {

						logger.i("Starting the service in < 26 Mode");
						startService(intent);
					}

					logger.i("********** binding to tracking service");

					// Binding alongside the started service gives direct access to its movement
					// analyser, location and POI counts.
					Intent bindIntent = new Intent(thisActivity, GpsTrackingService.class);
					bindService(bindIntent, trackingServiceConnection, Context.BIND_AUTO_CREATE);

					// Lets onStart bind again after the screen was stopped and restarted during
					// this ride.
					state.bindToTrackingServiceInRecordActivityOnStart = true;
				}
			}
		});
		
		rebuildTrackingUi();
    	rebuildCumulatedDistance();
    }
    
    private void pauseTracking() {

    	// The pause flag and the movement analyser live in the service, so without a binding only
    	// the labels change.
    	if (trackingServiceBound) {

			trackingService.setTrackingWasManuallyPaused(true);
		}

		trackingStatusInfo.setText(getResources().getString(R.string.gpsTrackingIsPaused));

    	if (trackingServiceBound) {

			trackingService.pauseMovementAnalyser();
		}

		findViewById(R.id.pauseButton).setVisibility(View.GONE);
		findViewById(R.id.unpauseButton).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.pauseState)).setText(getResources().getString(R.string.manuallyPaused));
	}

	private void continueTracking() {
    	
    	if (trackingServiceBound) {

			trackingService.setTrackingWasManuallyPaused(false);
		}

		trackingStatusInfo.setText(getResources().getString(R.string.gpsTrackingIsActive));

		if (trackingServiceBound) {

			trackingService.unpauseMovementAnalyser();
		}

		findViewById(R.id.unpauseButton).setVisibility(View.GONE);
		findViewById(R.id.pauseButton).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.pauseState)).setText(getResources().getString(R.string._emptyString));

	}

	private void finishTracking() {

		logger.i("############### finishTracking() was called");

    	final State state = StateHolder.getState();
    	
		// For the three listed accounts, a distance under 0.01 m is raised to 1000 m, so that the
		// result path after this check is taken.
		if (state != null && state.username != null &&
				(state.username.equals("ATest1") || state.username.equals("ATest2") || state.username.equals("demo_rider")) &&
				state.cumulatedDistance < 0.01) {

			state.cumulatedDistance = 1000;
		}
		
    	// A positive distance is frozen and shown for saving; no distance ends the screen with the
    	// bell. Moving time is elapsed time minus the analyser's paused time, for example
    	// 1,800,000 ms elapsed with 300,000 ms paused gives 1,500,000 ms. Without a binding the
    	// moving time keeps its earlier value.
    	if (state.cumulatedDistance > 0) {

    		this.cumulatedDistanceWhenStopWasRequested = state.cumulatedDistance;
    		this.cumulatedVerticalDistanceWhenStopWasRequested = state.cumulatedVerticalDistance;
    		this.elapsedMillisWhenStopWasRequested = SystemClock.elapsedRealtime() - trackingStartMillis;

    		if (trackingServiceBound && trackingService.getMovementAnalyser() != null) {
    			this.movingMillisWhenStopWasRequested = elapsedMillisWhenStopWasRequested - trackingService.getMovementAnalyser().getCumulatedPausedTimeMillis();
    		}

			if (currentlyShownView == ShownView.DIENSTFAHRT_TRACKING) {

				showDienstfahrtTrackingResultView();

			} else {

				showRecordGpsTrackingResultDialog();
			}

    	} else {
    		
    		cancelRecording(true);
    	}

    	// POIs found during the ride are handled in both branches above. For each challenge with
    	// unsaved finds, the outcome is shown based on the level recorded at start, and the finds
    	// are uploaded only while a network is available.
    	List<POIChallenge> poiChallenges = ((MyApplication)getApplication()).getPOIChallenges();

    	for (POIChallenge poiChallenge : poiChallenges) {

			List<String> unsavedFoundPOIIds = Utilities.getUnsavedFoundPOIIds(poiChallenge.getPoiType(), poiChallenge.getId(), state, getApplication(), fileCache);

			if (unsavedFoundPOIIds.size() > 0) {

				Utilities.handleNewPOIsFoundAfterTrackingScenario(poiChallenge.getId(), this, state, imageCache, fileCache, poiChallengeLevelWhenTrackingWasStarted.get(poiChallenge.getId()), true);

				if (Utilities.isNetworkAvailable(this)) {

					controller.saveFoundPOIsAsynchronously(this, poiChallenge.getPoiType(), fileCache);
				}
			}
		}
	}

    public void recordGpsTrackingResult(String comment) {

		// Meters become kilometres, for example 12345 m gives 12.345 km. The vertical distance is
		// rounded to whole metres, and the third value is the pause time (elapsed minus moving).
		// The date is today and the submission type is "gefahrene_km", whatever type the bike has.
		controller.recordValueAsynchronously(this, cumulatedDistanceWhenStopWasRequested / 1000f, Math.round(cumulatedVerticalDistanceWhenStopWasRequested), elapsedMillisWhenStopWasRequested - movingMillisWhenStopWasRequested, StateHolder.getState().selectedBikeId, Utilities.getDDMMYYYYDate(), "gefahrene_km", true, false, comment, null, null);
	}
	
	public void recordDienstfahrtTrackingResult(String startAddress, String stopAddress, String comment, boolean startAddressModified, boolean stopAddressModified) {
		
		// Both points combine the address text entered by the user with the timestamp and
		// coordinates captured at start and stop. The modified flag records whether the text
		// differs from the auto-detected address.
		DienstfahrtPointData start = new DienstfahrtPointData();
		start.setLocation(startAddress);
		start.setTimestamp(dfStartTimestamp);
		start.setLatitude(dfStartLat);
		start.setLongitude(dfStartLng);
		start.setModified(startAddressModified);
		
		DienstfahrtPointData stop = new DienstfahrtPointData();
		stop.setLocation(stopAddress);
		stop.setTimestamp(dfStopTimestamp);
		stop.setLatitude(dfStopLat);
		stop.setLongitude(dfStopLng);
		stop.setModified(stopAddressModified);
		
		controller.recordValueAsynchronously(this, cumulatedDistanceWhenStopWasRequested / 1000f, Math.round(cumulatedVerticalDistanceWhenStopWasRequested), elapsedMillisWhenStopWasRequested - movingMillisWhenStopWasRequested, StateHolder.getState().selectedBikeId, Utilities.getDDMMYYYYDate(), "gefahrene_km", true, true, comment, start, stop);
	}
    
	private void startOrRestartTrackingUiUpdateThread() {
		
		// The flag is set before the restart, so an onPause that follows will lead onResume to
		// start the thread again.
		trackingUiUpdateThreadShallRun = true;
		
		// A previous thread is told to stop before a new one is created, so that two threads do
		// not refresh the UI at once.
		if (trackingUiUpdateThread != null) {

			stopTrackingUiUpdateThread();
		}
		
		logger.i("############# starting UI update thread");

		trackingUiUpdateThread = new TrackingUiUpdateThread(this);
		trackingUiUpdateThread.start();
	}

	private void stopTrackingUiUpdateThreadButRememberToRestartItInOnResume() {
		
		trackingUiUpdateThreadShallRun = true;
		
		doStopTrackingUiUpdateThread();
	}

	private void stopTrackingUiUpdateThread() {
		
		trackingUiUpdateThreadShallRun = false;
		
		doStopTrackingUiUpdateThread();
	}
	
	/**
	 * Stops the thread by clearing its active flag. The reference is kept, and the next start
	 * replaces it.
	 */
	private void doStopTrackingUiUpdateThread() {
		
		if (trackingUiUpdateThread != null && trackingUiUpdateThread.isActive()) {
			
			logger.i("############# stopping UI update thread");
			
			trackingUiUpdateThread.setActive(false);
		}
	}

	/**
	 * Hooked up as a click handler from the layout, which is why it takes a View and is public.
	 */
	public void goToAppSettingsBtnWasClicked(View view) {

		Utilities.sendUserToAppSettings(this);
	}

	public void rebuildCumulatedDistance() {

		final State state = StateHolder.getState();
		
		// Kilometres are formatted with the German locale, so the decimal separator is a comma at
		// index 4. Four integer digits are zero-padded: 5670 m gives "0005,67", which fills the
		// six digit fields with 0, 0, 0, 5, 6 and 7, with index 4 skipped.
		String cumulatedDistanceStr = String.format(Locale.GERMAN, "%07.2f", state.cumulatedDistance / 1000f);
		
		prepareKmDigit(R.id.cumulatedDistanceDigit1000, cumulatedDistanceStr.substring(0, 1));
		prepareKmDigit(R.id.cumulatedDistanceDigit100, cumulatedDistanceStr.substring(1, 2));
		prepareKmDigit(R.id.cumulatedDistanceDigit10, cumulatedDistanceStr.substring(2, 3));
		prepareKmDigit(R.id.cumulatedDistanceDigit1, cumulatedDistanceStr.substring(3, 4));
		prepareKmDigit(R.id.cumulatedDistanceDigit01, cumulatedDistanceStr.substring(5, 6));
		prepareKmDigit(R.id.cumulatedDistanceDigit001, cumulatedDistanceStr.substring(6, 7));
		
		cumulatedVerticalDistanceInfo.setText(Utilities.getNoFractionDigitsNumberStr(state.cumulatedVerticalDistance) + " m");
	}

	public void rebuildTrackingUi() {

		// Runs first so that isGpsFix is up to date for the Dienstfahrt button and the reception
		// display further down.
		checkIfGpsFixWasLost();

		MovementAnalyser mva = null;

		if (trackingServiceBound) {

			mva = trackingService.getMovementAnalyser();
		}

		// A manual pause takes precedence. Otherwise the analyser's automatic pause and detected
		// movement each switch the buttons, and when neither holds the previous display stays.
		if (trackingServiceBound && trackingService.trackingWasManuallyPaused()) {

			findViewById(R.id.unpauseButton).setVisibility(View.VISIBLE);
			findViewById(R.id.pauseButton).setVisibility(View.GONE);

			((TextView) findViewById(R.id.pauseState)).setText(getResources().getString(R.string.manuallyPaused));
			trackingStatusInfo.setText(getResources().getString(R.string.gpsTrackingIsPaused));

		} else {

			if (trackingWasStarted && mva != null && mva.noCurrentMovement()) {

				findViewById(R.id.unpauseButton).setVisibility(View.VISIBLE);
				findViewById(R.id.pauseButton).setVisibility(View.GONE);

				((TextView) findViewById(R.id.pauseState)).setText(getResources().getString(R.string.automaticallyPaused));
				trackingStatusInfo.setText(getResources().getString(R.string.gpsTrackingIsPaused));
			}

			if (trackingWasStarted && mva != null && mva.recentMovementDetected()) {

				findViewById(R.id.pauseButton).setVisibility(View.VISIBLE);
				findViewById(R.id.unpauseButton).setVisibility(View.GONE);

				((TextView) findViewById(R.id.pauseState)).setText(getResources().getString(R.string._emptyString));
				trackingStatusInfo.setText(getResources().getString(R.string.gpsTrackingIsActive));
			}
		}

		State state = StateHolder.getState();

		// Copied into the shared state so that a ride saved later from the unsaved-result dialog
		// carries its pause time.
		if (mva != null) {
			state.cumulatedPauseTimeMillis = mva.getCumulatedPausedTimeMillis();
		}

		if (trackingWasStarted){

			// The warnings apply only while a ride runs, is not paused by hand, and the analyser
			// has warnings on. A very long standstill ends the ride by itself, unless the result
			// dialog is already open, while a shorter one only asks the user.
			if (trackingServiceBound && !trackingService.trackingWasManuallyPaused() && mva != null && mva.warningsActivated()) {
				if (mva.noMovementForVeryLongTime() && !trackingResultDialogIsShown) {

					// Marks movement before the ride ends, so that the standstill does not trigger
					// this branch again on the next refresh.
					mva.simulateMovement();
					finishTracking();

				} else if (mva.noMovementAnymore()) {

					showNoMovementAlertDialog();
				}
			}

			// The alert is closed by itself as soon as the rider moves again.
			if (noMovementAlertDialogIsShown && mva != null && mva.recentMovementDetected()) {

				removeNoMovementAlertDialog();
			}
		}

		if (((MyApplication)getApplication()).dienstfahrtenEnabled(StateHolder.getState().region)) {

			// if dienstfahrt tracking is active, the toggle button is steered here - button is disabled if either no fix or no gps reception available
			// during normal tracking, the button is never disabled (tracking is always stoppable)

			if (currentlyShownView == ShownView.DIENSTFAHRT_TRACKING && !trackingWasStarted) {

				Button toggleTrackingButton = (Button) findViewById(R.id.toggleTrackingButton);

				GpsReception gpsReception = getGPSReception(lastLocation);

				if (!isGpsFix || gpsReception.equals(GpsReception.NONE)) {

					toggleTrackingButton.setText(getResources().getString(R.string.waitingForGpsSignal));
					toggleTrackingButton.setEnabled(false);

				} else {

					toggleTrackingButton.setText(getResources().getString(R.string.start));
					toggleTrackingButton.setEnabled(true);
				}
			}
		}


		// With no ride running the elapsed time is forced to 0, because the start time of 0 would
		// otherwise yield the whole device uptime.
		long elapsedMillis = SystemClock.elapsedRealtime() - this.trackingStartMillis;

		if (trackingStartMillis == 0) {
			elapsedMillis = 0;
		}

		long movingMillis = 0;

		if (elapsedMillis > 0 && mva != null) {

			movingMillis = elapsedMillis - mva.getCumulatedPausedTimeMillis();
		}

		// The times and speed are drawn during a ride and once more after it, when elapsed is 0,
		// so the panel goes back to zeros after a stop.
		if (trackingWasStarted || elapsedMillis == 0) {

			((TextView) findViewById(R.id.gpsTrackingTime)).setText(Utilities.getTimeStrForMillis(elapsedMillis));
			((TextView) findViewById(R.id.gpsTrackingMovingTime)).setText(Utilities.getTimeStrForMillis(movingMillis));

			float averageSpeed = 0;

			if (movingMillis > 0) {

				// For example 15000 m over 3,600,000 ms gives 15000 * 3600 / 3600000 = 15 km/h.
				averageSpeed = state.cumulatedDistance * 3600 / movingMillis;   // m/ms * 1000 * 3600 / 1000 = km/h
			}

			averageSpeedInfo.setText(Utilities.getStandardNumberStr(averageSpeed) + " km/h");
		}

		// The counters need the service's count of finds since start, so they stay unchanged while
		// unbound.
		if (trackingServiceBound) {

			for (Integer poiChallengeId : allPoiChallengeIds) {

				refreshCollectedPOIsInfo(poiChallengeId, trackingService.getLastLocation());
			}
		}

		rebuildCumulatedDistance();
		refreshGpsReceptionInfo();
	}

	private void buildPoiChallengeBlocks(final State state) {

		final ViewGroup poiChallengesContainer = (ViewGroup) findViewById(R.id.gpsTrackingPoiChallengesContainer);

		if (state.poiChallengesConfig != null && state.poiChallengesConfig.length > 0) {

			for (final POIChallenge poiChallenge : state.poiChallengesConfig) {

				// One block is inflated per configured challenge, with no attachment to the
				// container until addView below.
				View poiChallengeTableView = LayoutInflater.from(this).inflate(R.layout.gps_tracking_poi_challenge_block, poiChallengesContainer, false);

				final TextView findMorePOIsText = (TextView) poiChallengeTableView.findViewById(R.id.gpsTrackingPoiChallengeBlockFindMorePOIsText);
				findMorePOIsText.setText(String.format(getResources().getString(R.string.findMorePOIs), poiChallenge.getPoi_name_plural()));

				final ImageView poiChallengeLogoView = (ImageView) poiChallengeTableView.findViewById(R.id.gpsTrackingPoiChallengeBlockIcon);

				if (poiChallengeLogoView != null) {

					try {

						imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(poiChallenge.getIcon()), "png", poiChallengeLogoView);

					} catch (MalformedURLException e) {

						logger.e("failed to load poi challenge logo from: " + poiChallenge.getIcon());
					}
				}

				// The counter view and the stored find count are recorded per challenge id for
				// refreshCollectedPOIsInfo.
				counterTextViewPerChallengeId.put(poiChallenge.getId(), poiChallengeTableView.findViewById(R.id.gpsTrackingPoiChallengeBlockFoundCount));

				List<String> foundPOIIds = Utilities.getFoundPOIIds(poiChallenge.getPoiType(), poiChallenge.getId(), state, getApplication(), fileCache);
				Integer initialFindCount = foundPOIIds.size();

				initialFindCountPerChallengeId.put(poiChallenge.getId(), initialFindCount);

				// show counter
				final TextView poisFoundCount = (TextView) poiChallengeTableView.findViewById(R.id.gpsTrackingPoiChallengeBlockFoundCount);

				poisFoundCount.setText(String.valueOf(initialFindCount));

				poiChallengeTableView.setClickable(true);

				final RecordActivity thisActivity = this;
				
				// Tapping a block opens the route dialog for that challenge.
				poiChallengeTableView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Utilities.showPOICollectionRoutesDialog(thisActivity, poiChallenge.getId(), poiChallenge.getPoiType(), imageCache, fileCache);
					}
				});

				poiChallengesContainer.addView(poiChallengeTableView);
			}
		}
	}
	
	private void refreshCollectedPOIsInfo(int poiChallengeId, Location currentLocation) {

		if (trackingServiceBound) {

			// The count shown is the stored count plus the service's finds since start, for
			// example 7 stored and 2 new give 9. A challenge without a stored count starts at 0.
			Integer initialFindCount = initialFindCountPerChallengeId.get(poiChallengeId);

			if (initialFindCount == null) {

				initialFindCount = 0;
			}

			counterTextViewPerChallengeId.get(poiChallengeId).setText(String.valueOf(initialFindCount + trackingService.getFoundPOIsSinceTrackingWasStarted(poiChallengeId)));
		}
	}

	/**
	 * Each digit field gets the application's background colour before its text is set.
	 */
	private void prepareKmDigit(int resourceId, String digitValue) {
    	
        TextView cumulatedDistanceDigit = (TextView) findViewById(resourceId);
        cumulatedDistanceDigit.setTextColor(((MyApplication)getApplication()).getBackgroundColor());
        cumulatedDistanceDigit.setText(digitValue);
    }
	
	private void startCollectingGpsData(final RecordActivity thisActivity) {

    	try {

			// The callback of an earlier start is replaced, not kept beside the new one.
			if (mGnssStatusCallback != null) {
				locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
			}
			// A first fix marks the fix as current right away. Every satellite status change
			// checks the fix age again, and a stop of the GNSS engine marks the fix as lost.
			mGnssStatusCallback = new GnssStatus.Callback() {
				@Override
				public void onFirstFix(int ttffMillis) {

					isGpsFix = true;
					lastLocationMillis = SystemClock.elapsedRealtime();

					refreshGpsReceptionInfo();
				}

				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {

					checkIfGpsFixWasLost();

					refreshGpsReceptionInfo();
				}

				@Override
				public void onStarted() {

				}

				@Override
				public void onStopped() {

					isGpsFix = false;
					lastLocationMillis = -1;
				}
			};

			try {

				// Updates at most every 500 ms, with a minimum distance of 0, so even small
				// movements report a new location.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, thisActivity);
				locationManager.registerGnssStatusCallback(mGnssStatusCallback);

			} catch (IllegalArgumentException e) {

				LastToastHolder.cancelLastToast();
				Toast lastToast = Toast.makeText(thisActivity, Html.fromHtml("<font color='#ff0000'>" + getResources().getString(R.string.failedToTurnOnGps) + "</font>"), Toast.LENGTH_SHORT);
				lastToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET); // toast message will be placed 60 points from bottom of the screen
				lastToast.show();
				LastToastHolder.setLastToast(lastToast);
			}

			// With no fresh last known location the display starts at "none" until onFirstFix or a
			// new location arrives.
			Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (lastKnownLocation != null) {

				// check if fix is recent enough
				// last known location may be outdated if user turned off GPS temporarily and the turned on again
				isGpsFix = (System.currentTimeMillis() - lastKnownLocation.getTime()) < 30000;

				if (isGpsFix) {

					lastLocationMillis = SystemClock.elapsedRealtime();
					gpsReceptionInfo.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), getDrawableForGpsReception(getGPSReception(lastKnownLocation)), null), null, null, null);
					gpsReceptionInfo.setText(getTextForGpsReception(getGPSReception(lastKnownLocation)));

				} else {

					lastLocationMillis = -1;
					gpsReceptionInfo.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_gps_bad, null), null, null, null);
					gpsReceptionInfo.setText(getResources().getString(R.string.gpsReceptionNone));
				}

			} else {

				lastLocationMillis = -1;
				gpsReceptionInfo.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_gps_bad, null), null, null, null);
				gpsReceptionInfo.setText(getResources().getString(R.string.gpsReceptionNone));
			}
			
    	} catch (SecurityException se) {

			LastToastHolder.cancelLastToast();
    		Toast lastToast = Toast.makeText(thisActivity, Html.fromHtml("<font color='#ff0000'>" + getResources().getString(R.string.failedToTurnOnGps) + "</font>"), Toast.LENGTH_SHORT);
    		lastToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET); // toast message will be placed 60 points from bottom of the screen
    		lastToast.show();
    		LastToastHolder.setLastToast(lastToast);
    	}
    	
    	// Started even when GPS could not be turned on, so that the panel keeps refreshing.
    	startOrRestartTrackingUiUpdateThread();
	}

	private void stopGpsTracking(RecordActivity thisActivity, Button startButton, boolean resetCumulatedDistance) {

		logger.i("############# stopping gps tracking (resetCumulatedDistance: " + resetCumulatedDistance + ")");

		// The ride flags are cleared before the final rebuildTrackingUi, so that the refresh shows
		// the stopped state with zeroed times.
		trackingWasStarted = false;
		this.trackingStartMillis = 0;

		if (trackingServiceBound) {

			trackingService.resetFoundPOIsSinceTrackingWasStarted();
		}

		stopTrackingUiUpdateThread();
		rebuildTrackingUi();
    	trackingStatusInfo.setText(getResources().getString(R.string.gpsTrackingIsInactive));

    	averageSpeedInfo.setText(Utilities.getStandardNumberStr(0.0) + " km/h");
    	startButton.setText(thisActivity.getResources().getString(R.string.start));
    	
    	findViewById(R.id.backButton).setVisibility(View.VISIBLE);

    	gpsReceptionInfo.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_gps_bad, null), null, null, null);
    	gpsReceptionInfo.setText("");
    	
    	if (resetCumulatedDistance) {
    		
    		resetCumulatedDistance();
    	}

    	if (((MyApplication)getApplication()).dienstfahrtenEnabled(StateHolder.getState().region)) {
    		
    		// The stop point of a Dienstfahrt comes from the service's last location. It must be
    		// read before the unbinding below, because the service is reachable only while bound.
    		if (currentlyShownView == ShownView.DIENSTFAHRT_TRACKING) {

				if (trackingServiceBound) {

					dfStopLat = trackingService.getLastLocation().getLatitude();
				}

    			if (trackingServiceBound) {

					dfStopLng = trackingService.getLastLocation().getLongitude();
				}

				if (trackingServiceBound) {

					Utilities.getAddressForLocationAndFillTextFieldAsync(trackingService.getLastLocation(), thisActivity, R.id.rideToWorkStopAddress, R.id.stopAddressProgressIcon, new AsyncAddressResolutionCallback() {

						@Override
						public void onAddressResolution(String address) {
							automaticallyDetectedStopAddress = address;
						}
					});
				}
			}
    	}

		if (trackingServiceBound) {

			logger.i("********** unbinding from tracking service");

			unbindService(trackingServiceConnection);
			trackingServiceBound = false;
		}

		// Cleared so that onStart no longer binds to a service that is being stopped.
		StateHolder.getState().bindToTrackingServiceInRecordActivityOnStart = false;

		try {

    		// The stop request goes to the service as an intent action through startService. The
    		// IllegalStateException the platform throws when that start is not allowed is only
    		// logged.
    		Intent intent = new Intent(thisActivity, GpsTrackingService.class);
			intent.setAction("STOP_FOREGROUND_ACTION");

			intent.putExtra("appNameStringId", ((MyApplication)getApplication()).getAppNameStringId());

			startService(intent);

    	} catch (IllegalStateException e) {

    		logger.e("failed to stop foreground service!", e);
    	}
    	
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
	
	/**
	 * Clears both the frozen totals and the distance fields of the shared state, so the
	 * unsaved-result dialog will not appear next time, and redraws the counter.
	 */
	private void resetCumulatedDistance() {
		
		logger.i("################ resetting cumulated distance to 0");

		this.cumulatedDistanceWhenStopWasRequested = 0;
		this.cumulatedVerticalDistanceWhenStopWasRequested = 0;
		this.elapsedMillisWhenStopWasRequested = 0;
		this.movingMillisWhenStopWasRequested = 0;
		
		final State state = StateHolder.getState();
		state.cumulatedDistance = 0;
		state.cumulatedVerticalDistance = 0;
		state.cumulatedPauseTimeMillis = 0;
		state.cumulatedDistanceBikeId = 0;
		state.cumulatedDistanceBikeName = null;
		state.cumulatedDistanceDate = null;
		
		rebuildCumulatedDistance();
	}
	
	public void setGoogleMapInDialog(GoogleMap googleMapInDialog) {
		this.googleMapInDialog = googleMapInDialog;
	}

	public GoogleMap getGoogleMapInDialog() {
		return googleMapInDialog;
	}
	
	public void updateCameraInMapDialog() {

		// Works only while a map dialog has set its map here. Any failure, including a missing
		// last known location, is caught and logged.
		if (googleMapInDialog != null) {

			try {

				LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

					// only adjust bearing and position if there is a heading and if the user is moving fast enough
					if (location.hasBearing() && location.hasSpeed() && location.getSpeed() > 1.4) {

						CameraPosition cameraPosition = googleMapInDialog.getCameraPosition();

						CameraPosition.Builder cameraPositionBuilder = CameraPosition.builder(cameraPosition);
						cameraPositionBuilder.zoom(cameraPosition.zoom);
						cameraPositionBuilder.target(new LatLng(location.getLatitude(), location.getLongitude()));
						cameraPositionBuilder.tilt(50);
						cameraPositionBuilder.bearing(location.getBearing());
						CameraPosition updatedPosition = cameraPositionBuilder.build();

						googleMapInDialog.animateCamera(CameraUpdateFactory.newCameraPosition(updatedPosition));
					}
				}

			} catch (Throwable t) {

				logger.e("failed to adjust camera bearing/target in map!", t);
			}
		}
	}

	/**
	 * Layout click handler. The fragment gets this activity so that it can hand the chosen date
	 * back.
	 */
	public void showDatePickerDialog(View v) {

		DatePickerFragmentForRecordKm newFragment = new DatePickerFragmentForRecordKm();
    	newFragment.setRecordActivity(this);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

	private void checkIfGpsIsEnabled() {

		// If permission is not yet granted, nothing more happens here. onRequestPermissionsResult
		// continues once the user grants it.
		if (Utilities.asyncCheckFineLocationRuntimePermission(this)) {

			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				showGpsCheckDialog();

			} else {

				startCollectingGpsData(this);
			}
		}
	}

	private void showRecordGpsTrackingResultDialog() {

        final LayoutInflater inflater = this.getLayoutInflater();
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.record_gps_tracking_result_dialog, null);

		// Every value shown comes from the frozen totals set in finishTracking, not from the live
		// state.
		String distInKmStr = String.format(Locale.getDefault(), "%.2f", (cumulatedDistanceWhenStopWasRequested / 1000f));
        TextView distanceInfo = (TextView) layout.findViewById(R.id.recordedDistance);
        distanceInfo.setText(distInKmStr + " km");

		TextView verticalDistanceInfo = (TextView) layout.findViewById(R.id.recordedVerticalDistance);
		verticalDistanceInfo.setVisibility(View.VISIBLE);
		String vertDistInMStr = Utilities.getNoFractionDigitsNumberStr(cumulatedVerticalDistanceWhenStopWasRequested);
		verticalDistanceInfo.setText(getResources().getString(R.string.verticalMeters) + ": " + vertDistInMStr + " m");

        float averageSpeed = 0;

        if (movingMillisWhenStopWasRequested > 0) {

        	averageSpeed = cumulatedDistanceWhenStopWasRequested * 3600 / movingMillisWhenStopWasRequested;   // m/ms * 1000 * 3600 / 1000 = km/h
        }

        TextView averageSpeedInfo = (TextView) layout.findViewById(R.id.recordedAverageSpeed);
        averageSpeedInfo.setText(getResources().getString(R.string.averageSpeed) + ": " + Utilities.getStandardNumberStr(averageSpeed) + " km/h");

        TextView elapsedTimeInfo = (TextView) layout.findViewById(R.id.recordedElapsedTime);
        elapsedTimeInfo.setText(getResources().getString(R.string.elapsedTime) + ": " + Utilities.getTimeStrForMillis(elapsedMillisWhenStopWasRequested));

		TextView movingTimeInfo = (TextView) layout.findViewById(R.id.recordedMovingTime);
		movingTimeInfo.setText(getResources().getString(R.string.movingTime) + ": " + Utilities.getTimeStrForMillis(movingMillisWhenStopWasRequested));

		final EditText commentField = (EditText) layout.findViewById(R.id.recordedTrackComment);

		commentField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

        // Use an AlertDialog.Builder and set the message, title, buttons
        final RecordActivity thisActivity = this;
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog ad = new AlertDialog.Builder(contextThemeWrapper).setTitle(getResources().getString(R.string.recordGpsTrackingResultHeadline)).setView(layout).create();

        // Define the 'CANCEL' button and its listener
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
    	        trackingResultDialogIsShown = false;
            }
        });

        // Define the 'DISCARD' button and its listener
        ad.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

            	dialog.dismiss();
                cancelRecording(false);
    	        trackingResultDialogIsShown = false;
            }
        });

        // Define the 'OK' button and its listener
        ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

            	dialog.dismiss();
            	stopGpsTracking(thisActivity, (Button)thisActivity.findViewById(R.id.toggleTrackingButton), false);
            	recordGpsTrackingResult(commentField.getText().toString());
            }
        });

        ad.show();
        // Set after show() so that rebuildTrackingUi does not end the ride again by itself while
        // the dialog is open.
        trackingResultDialogIsShown = true;
	}

	private void showDienstfahrtTrackingResultView() {

		// Stopping first triggers the asynchronous stop address lookup and ends the service,
		// before the result panel replaces the tracking panel.
		stopGpsTracking(this, (Button)findViewById(R.id.toggleTrackingButton), false);

		findViewById(R.id.gpsTracking).setVisibility(View.INVISIBLE);
		findViewById(R.id.dienstfahrtTrackingResult).setVisibility(View.VISIBLE);

		String vertDistInMStr = Utilities.getNoFractionDigitsNumberStr(cumulatedVerticalDistanceWhenStopWasRequested);
		String verticalDistancePart = " / " + getResources().getString(R.string.verticalMeters) + ": " + vertDistInMStr + " m";

		String cumulatedDistanceInKm = String.format(Locale.getDefault(), "%.2f", (cumulatedDistanceWhenStopWasRequested / 1000f));

		TextView rideToWorkHeadline = (TextView)findViewById(R.id.rideToWorkHeadline);
		// The headline combines the distance in kilometres, formatted in the device locale, with
		// the vertical metres.
		String headline = String.format("%s %s km%s", getResources().getString(R.string.rideToWork), cumulatedDistanceInKm, verticalDistancePart);
		rideToWorkHeadline.setText(headline);
		((EditText)findViewById(R.id.rideToWorkStartAddress)).setTextColor(((MyApplication)getApplication()).getBackgroundColor());
		((EditText)findViewById(R.id.rideToWorkStopAddress)).setTextColor(((MyApplication)getApplication()).getBackgroundColor());

		dfStopTimestamp = Utilities.getHHMMDDMMYYYYTimestamp();

		final EditText commentField = (EditText) findViewById(R.id.rideToWorkComments);

		commentField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

		final RecordActivity thisActivity = this;
		final Button saveDienstfahrtButton = (Button) findViewById(R.id.saveDienstfahrtButton);
		saveDienstfahrtButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String comments = commentField.getText().toString();
				String startAddress = ((EditText)findViewById(R.id.rideToWorkStartAddress)).getText().toString();
				String stopAddress = ((EditText)findViewById(R.id.rideToWorkStopAddress)).getText().toString();

				// Both addresses must contain non-blank text. Otherwise a toast asks for them and
				// nothing is saved.
				if (startAddress.trim().length() < 1 || stopAddress.trim().length() < 1) {
					
					LastToastHolder.cancelLastToast();
					Toast lastToast = Toast.makeText(thisActivity, Html.fromHtml("<font color='#ff0000'>" + getResources().getString(R.string.pleaseEnterStartAndStopAddress) + "</font>"), Toast.LENGTH_LONG);
		        	lastToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
		        	lastToast.show();
		        	LastToastHolder.setLastToast(lastToast);

					return;
				}

				// An address counts as modified when its text differs from the auto-detected one.
				// If no address was detected, the stored value is null, so any entered text counts
				// as modified.
				recordDienstfahrtTrackingResult(startAddress, stopAddress, comments, !startAddress.equals(automaticallyDetectedStartAddress), !stopAddress.equals(automaticallyDetectedStopAddress));
			}
		});
		
		final Button ignoreDienstfahrtButton = (Button) findViewById(R.id.ignoreDienstfahrtButton);
		ignoreDienstfahrtButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Ignoring clears the distance before leaving, so the ride is not offered as
				// unsaved next time.
				resetCumulatedDistance();
				cancelRecording(false);
				trackingResultDialogIsShown = false;
			}
		});
		
		trackingResultDialogIsShown = true;
	}
	
	public void dismissZaehlerwechselDialog() {
    	
    	if (zaehlerwechselChangeDialog != null) {
    		
    		zaehlerwechselChangeDialog.dismiss();
    	}
    }
	
	private void showGpsCheckDialog() {

        LayoutInflater inflater = this.getLayoutInflater();
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.gps_check_dialog, null);

        // Use an AlertDialog.Builder and set the message, title, buttons
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog ad = new AlertDialog.Builder(contextThemeWrapper).setTitle(getResources().getString(R.string.gpsIsDisabled)).setView(layout).create();

        // Define the 'CANCEL' button and its listener
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });

        // Define the 'OK' button and its listener
        ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

            	dialog.dismiss();
            	// The result of the settings screen returns in onActivityResult, which repeats the
            	// GPS check.
            	startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });

        ad.show();

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// check again whether GPS was turned on in the location settings
    	checkIfGpsIsEnabled();
    }

	@Override
	public void onLocationChanged(Location location) {

		// A location without a speed value is stored but marks the fix time as -1, so
		// checkIfGpsFixWasLost treats it as no fix.
		if (location == null) {

			return;
		}

        lastLocation = location;
        
        if (location.hasSpeed()) {
        	
        	lastLocationMillis = SystemClock.elapsedRealtime();
        	
        } else {

        	lastLocationMillis = -1;
        }
    }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		// Only GPS status is shown. The satellite count is read from the extras bundle.
		if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {

			switch (status) {

			    case LocationProvider.AVAILABLE:	// available
			    	gpsTrackingInfo.setText("provider '" + provider + "' is available (" + extras.get("satellites") + " satellites)");
			    	break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE: // temp. unavailable
					gpsTrackingInfo.setText("provider '" + provider + "' is temporarily unavailable");
		    		break;
		    	case LocationProvider.OUT_OF_SERVICE: // out of service
		    		gpsTrackingInfo.setText("provider '" + provider + "' is out of service");
		    		break;
		    	default:
		    		gpsTrackingInfo.setText("");
	    		break;
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		
		if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {

		}
	}

	@Override
	public void onProviderDisabled(String provider) {

		// Switching GPS off clears the fix at once and shows no reception, without waiting for the
		// fix-age check.
		if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {

			isGpsFix = false;
			lastLocationMillis = -1;

			gpsReceptionInfo.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_gps_bad, null), null, null, null);
			gpsReceptionInfo.setText(getResources().getString(R.string.gpsReceptionNone));
		}
	}
	
	private void refreshGpsReceptionInfo() {

		// Before a start, the activity's own location is used; during a bound ride, the service's
		// location is used.
		tmpLocation = lastLocation;
		
		if (trackingWasStarted && trackingServiceBound) {
			
			tmpLocation = trackingService.getLastLocation();
		}
		
		if (isGpsFix) {

			gpsReceptionInfo.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), getDrawableForGpsReception(getGPSReception(tmpLocation)), null), null, null, null);
			gpsReceptionInfo.setText(getTextForGpsReception(getGPSReception(tmpLocation)));

		} else {

			gpsReceptionInfo.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_gps_bad, null), null, null, null);
			gpsReceptionInfo.setText(getResources().getString(R.string.gpsReceptionNone));
		}
	}

	/**
	 * Maps the accuracy radius in metres to a quality level: up to 8 is good, up to 15 ok, up to
	 * 25 weak, up to 50 bad, and anything larger, or no accuracy value, counts as none. For
	 * example 12 m gives OK and 60 m gives NONE.
	 */
	private GpsReception getGPSReception(Location location) {

		if (location == null || !location.hasAccuracy()) {
			
			return GpsReception.NONE;
		}

		if (location.getAccuracy() <= 8) {

			return GpsReception.GOOD;

		} else if (location.getAccuracy() <= 15) {

			return GpsReception.OK;

		} else if (location.getAccuracy() <= 25) {

			return GpsReception.WEAK;

		} else if (location.getAccuracy() <= 50) {

			return GpsReception.BAD;

		} else {

			return GpsReception.NONE;
		}
	}

    private int getDrawableForGpsReception(GpsReception reception) {

		if (reception == null) {

			return R.drawable.icon_gps_bad;
		}

    	// Good and ok share the strong icon, and bad and none share the bad icon.
    	switch (reception) {

			case GOOD:
				return R.drawable.icon_gps_strong;
			case OK:
				return R.drawable.icon_gps_strong;
			case WEAK:
				return R.drawable.icon_gps_weak;
			case BAD:
				return R.drawable.icon_gps_bad;
			case NONE:
				return R.drawable.icon_gps_bad;
			default:
				return R.drawable.icon_gps_bad;
    	}
    }
    
    private String getTextForGpsReception(GpsReception reception) {

		if (reception == null) {

			return getResources().getString(R.string.gpsReceptionNone);
		}

    	switch (reception) {

			case GOOD:
				return getResources().getString(R.string.gpsReceptionGood);
			case OK:
				return getResources().getString(R.string.gpsReceptionOk);
			case WEAK:
				return getResources().getString(R.string.gpsReceptionWeak);
			case BAD:
				return getResources().getString(R.string.gpsReceptionBad);
			case NONE:
				return getResources().getString(R.string.gpsReceptionNone);
			default:
				return getResources().getString(R.string.gpsReceptionNone);
    	}
    }

	private void checkIfGpsFixWasLost() {

		// Takes the fix time from the activity before a start and from the service during a bound
		// ride. A fix counts as current for 10,000 ms: a last fix at 100,000 ms is still current
		// at 108,000 ms and lost at 111,000 ms.
		tmpLastLocationMillis = lastLocationMillis;
		
		if (trackingWasStarted && trackingServiceBound) {
    	
			tmpLastLocationMillis = trackingService.getLastLocationMillis();
		}
		
    	if (tmpLastLocationMillis > 0) {
    		
	    	if (SystemClock.elapsedRealtime() - tmpLastLocationMillis < 10000) {
	    		
	    		isGpsFix = true;
	    		
	    	} else {
	    		
	    		isGpsFix = false;
	    	}
    	
    	} else {
    		
    		// Only in this branch, with no fix time at all, is the reception display reset right
    		// away; a fix that merely went stale is redrawn by refreshGpsReceptionInfo.
    		isGpsFix = false;
			gpsReceptionInfo.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_gps_bad, null), null, null, null);
	    	gpsReceptionInfo.setText(getResources().getString(R.string.gpsReceptionNone));
    	}
	}

	private void showCancelRecordingDialog() {

        LayoutInflater inflater = this.getLayoutInflater();
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.cancel_recording_dialog, null);

        // Use an AlertDialog.Builder and set the message, title, buttons
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog ad = new AlertDialog.Builder(contextThemeWrapper).setTitle(getResources().getString(R.string.cancelRecordingHeadline)).setView(layout).create();

        // Define the 'CONTINUE' button and its listener
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.noContinue), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });

        // Define the 'DISCARD' button and its listener
        ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yesDiscard), new DialogInterface.OnClickListener() {

            // Confirming discards the ride through cancelRecording, which also leaves the screen.
            public void onClick(DialogInterface dialog, int id) {

            	cancelRecording(false);
            	dialog.dismiss();
            }
        });

        ad.show();
	}
	
	private void showRecordUnsavedGpsTrackingResultDialog() {

		final State state = StateHolder.getState();

        LayoutInflater inflater = this.getLayoutInflater();
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.record_unsaved_gps_tracking_result_dialog, null);

        // The dialog shows the date, bike and distances stored when the earlier ride started and
        // ran, not the current selection.
        TextView dateInfo = (TextView) layout.findViewById(R.id.unsavedRecordedDistanceDate);
        dateInfo.setText(state.cumulatedDistanceDate);

        TextView bikeNameInfo = (TextView) layout.findViewById(R.id.unsavedRecordedDistanceBikeName);
        bikeNameInfo.setText(state.cumulatedDistanceBikeName);

        String distInKmStr = String.format(Locale.getDefault(), "%.2f", (state.cumulatedDistance / 1000f));
        TextView distanceInfo = (TextView) layout.findViewById(R.id.unsavedRecordedDistance);
        distanceInfo.setText(distInKmStr + " km");

		TextView verticalDistanceInfo = (TextView) layout.findViewById(R.id.unsavedRecordedVerticalDistance);

		String vertDistInMStr = Utilities.getNoFractionDigitsNumberStr(state.cumulatedVerticalDistance);
		verticalDistanceInfo.setText(getResources().getString(R.string.verticalMeters) + ": " + vertDistInMStr + " m");
		verticalDistanceInfo.setVisibility(View.VISIBLE);

        // Use an AlertDialog.Builder and set the message, title, buttons
        final RecordActivity thisActivity = this;
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog ad = new AlertDialog.Builder(contextThemeWrapper).setTitle(getResources().getString(R.string.recordUnsavedGpsTrackingResultHeadline)).setView(layout).create();

        // Define the 'DISCARD' button and its listener
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

    			// Clears the same fields as resetCumulatedDistance, but without redrawing the
    			// digits.
    			logger.i("resetting cumulated distances to 0");

    			cumulatedDistanceWhenStopWasRequested = 0;
    			cumulatedVerticalDistanceWhenStopWasRequested = 0;
    			elapsedMillisWhenStopWasRequested = 0;
    			movingMillisWhenStopWasRequested = 0;

    			final State state = StateHolder.getState();
    			state.cumulatedDistance = 0;
    			state.cumulatedVerticalDistance = 0;
    			state.cumulatedPauseTimeMillis = 0;
    			state.cumulatedDistanceBikeId = 0;
    			state.cumulatedDistanceBikeName = null;
    			state.cumulatedDistanceDate = null;
    			
            	dialog.dismiss();
            }
        });

        // Define the 'SAVE' button and its listener
        ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.save), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

            	final State state = StateHolder.getState();
            	// Saves with the bike id and date stored with the ride, and with the last pause
            	// time that rebuildTrackingUi copied into the state.
            	controller.recordValueAsynchronously(thisActivity, state.cumulatedDistance / 1000f, Math.round(state.cumulatedVerticalDistance), state.cumulatedPauseTimeMillis, state.cumulatedDistanceBikeId, state.cumulatedDistanceDate, "gefahrene_km", true, false, null, null, null);
            	dialog.dismiss();
            }
        });

        ad.show();

	}
	
	private void showNoMovementAlertDialog() {

		// Only one alert per ride: while one is open, or after the user has answered one, further
		// calls return at once.
		if (noMovementAlertDialogIsShown || trackingShallContinueAfterNoMovementAlert) {

			return;
		}

		noMovementAlertDialog = Utilities.showGenericQuestionDialog(
			this,
			getResources().getString(R.string.noMovementAlertHeadline),
			getResources().getString(R.string.noMovementAlertText),
			new AlertDialogDecisionHandlerWithNeutralOption() {

				// Ending the ride also suppresses later alerts in this ride.
				@Override
				public void handlePositiveDecision() {

					finishTracking();
                    noMovementAlertDialogIsShown = false;
                    trackingShallContinueAfterNoMovementAlert = true;
				}

				// The choice is stored in the shared state, and the service is told to stop its
				// warnings for the current ride.
				@Override
				public void handleNeutralDecision() {

					StateHolder.getState().disableMovementAnalyser = true;

					if (trackingServiceBound) {
						trackingService.deactivateMovementAnalyserWarnings();
					}
				}

				// Continuing closes the question and suppresses further alerts until the next
				// start.
				@Override
				public void handleNegativeDecision() {

					noMovementAlertDialogIsShown = false;
                    trackingShallContinueAfterNoMovementAlert = true;
				}

			},
			getResources().getString(R.string.disableWarningsForever));

		noMovementAlertDialogIsShown = true;
	}

	private void removeNoMovementAlertDialog() {

		if (noMovementAlertDialog != null)
		{
			// Dismissing can fail, for example when the window is already gone; the failure is
			// logged and the shown flag then stays set.
			try {

				noMovementAlertDialog.dismiss();
				noMovementAlertDialogIsShown = false;

			} catch (Throwable t) {

				logger.e("failed to remove 'no movement' alert dialog", t);
			}
		}
	}

	/**
	 * Layout click handler. It opens a web view with the region's info page about this ride type.
	 */
	public void whatIsARideToWorkButtonClicked(View view) {

		logger.i("whatIsARideToWorkLink was clicked");

		Utilities.showWebviewDialog(this, ((MyApplication)getApplication()).getWhatIsARideToWorkInfoUrl(StateHolder.getState().region), getResources().getString(R.string.whatIsARideToWork), false);
	}
}
