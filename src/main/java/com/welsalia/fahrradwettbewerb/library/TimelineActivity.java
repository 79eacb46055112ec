/*
 * Shows the user's event timeline, a daily single-entry widget for RZA, and the start of
 * background POI searches, all on one screen. The fetched events are cached in the global State
 * from StateHolder. refreshList either starts an asynchronous fetch through the Controller, or,
 * when State already holds events, filters them and renders them with buildList. onPause clears
 * that cache, so each onResume loads fresh events. Tapping a list item either opens another
 * activity and finishes this one, or opens a webview or the edit dialog. That dialog sends changes
 * or deletions back through the Controller. Location permission results, GPS state and unsaved
 * found POIs decide whether one search thread per POI challenge is started; the threads are
 * stopped in onDestroy.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welsalia.fahrradwettbewerb.library.backend.LastEntriesDataEntry;
import com.welsalia.fahrradwettbewerb.library.backend.POIChallenge;
import com.welsalia.fahrradwettbewerb.library.backend.TimelineEvent;
import com.welsalia.fahrradwettbewerb.library.util.AlertDialogDecisionHandler;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity that hosts the timeline list. It refreshes on swipe-down and receives POI search
 * progress through rebuildPOISearchFeedbackUi, which redraws the search icon and reloads the list.
 */
public class TimelineActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener, POISearchFeedbackReceiverActivity {

    private static final Logger logger = Logger.getLogger(TimelineActivity.class);

    /**
     * Created once in onCreate from the application. It performs every asynchronous backend call
     * made here, including fetching events, saving RZA entries and found POIs, and updating or
     * deleting entries.
     */
    private Controller controller;

    /**
     * Created and initialised in onCreate before onResume runs, because onResume and the POI
     * search threads load images through it.
     */
    private ImageCache imageCache;

    /**
     * Created and initialised in onCreate. onResume passes it when checking for unsaved found
     * POIs, and buildList and the search threads also use it.
     */
    private FileCache fileCache;

    private LayoutInflater inflater;

    private LocationManager locationManager;

    /**
     * Holds three states. It is null until a permission result has arrived in this instance, true
     * after a grant and false after a denial. Only false blocks the search in
     * checkIfGpsIsEnabledAndStartSearchingForPOIs.
     */
    private Boolean locationPermissionGranted;

    private View timelineLayout;

    /**
     * Keyed by POI challenge id, one search thread per challenge. A restart replaces the entry,
     * and onDestroy stops every thread still held here.
     */
    private Map<Integer, GenericPOISearchThread> poiSearchThreadPerChallengeId = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Acts as a forwarding entry point. When the intent names an activity class, that class is
        // started with the challenge id and POI type copied over. If the name cannot be resolved,
        // only an error is logged and the timeline opens as usual.
        if (getIntent().getStringExtra("startActivity") != null) {
            try {
                Class startClass = Class.forName(getIntent().getStringExtra("startActivity"));
                Intent startIntent = new Intent(this, startClass);
                // Bundle.getInt returns 0 when the key is absent, so a forwarding intent without a
                // challenge id passes 0 to the target.
                startIntent.putExtra("challengeId", getIntent().getExtras().getInt("challengeId"));
                startIntent.putExtra("poiType", (POIType)getIntent().getExtras().get("poiType"));
                startActivity(startIntent);
                // finish() only schedules the close. The setup below still runs in this call,
                // after the target activity has been started.
                finish();
            } catch (ClassNotFoundException e) {
                logger.e("failed to open activity \"" + getIntent().getStringExtra("startActivity") + "\"! ", e);
            }
        }
        logger.i("creating activity");
        ((MyApplication)getApplication()).setTimelineActivity(this);
        controller = new Controller(getApplication());
        inflater = getLayoutInflater();
        // The root view is also kept in timelineLayout, because rebuildPOISearchFeedbackUi looks
        // up the search views from it.
        View layout = inflater.inflate(R.layout.timeline, null);
        timelineLayout = layout;
        setBackground(layout);
        setContentView(layout);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        ImageView imageView = (ImageView) findViewById(R.id.logoImage);
        if (imageView != null) {
            imageView.setBackgroundResource(((MyApplication)getApplication()).getLogoResourceId());
        }
        // State is a single shared object. The filter flag, the cached events and the RZA fields
        // read below all live there and survive beyond this activity instance.
        final State state = StateHolder.getState();
        initialize(state);
        imageCache = new ImageCache(this);
        imageCache.init();
        // The file cache is initialised before createDrawerMenu and before any listener can call
        // refreshList, so no code path reaches it uninitialised.
        fileCache = new FileCache(getApplication(), false);
        fileCache.init();
        createDrawerMenu(state);
        //timeline filter buttons
        final Button allEventsButton = (Button) findViewById(R.id.timelineFilterAllEventsButton);
        allEventsButton.setBackgroundResource(((MyApplication)getApplication()).getButtonBackgroundResourceId());
        final Button onlyDistancesButton = (Button) findViewById(R.id.timelineFilterOnlyDistancesButton);
        onlyDistancesButton.setBackgroundResource(((MyApplication)getApplication()).getButtonBackgroundResourceId());
        // The two buttons act as a switcher. The saved filter flag decides which one starts
        // active, and each click updates the flag before re-rendering the list.
        if (!state.timelineFilterOnlyDistances) {
            Utilities.activateSwitcherButton((MyApplication)getApplication(), allEventsButton);
            Utilities.deactivateSwitcherButton(onlyDistancesButton);
        } else {
            Utilities.activateSwitcherButton((MyApplication)getApplication(), onlyDistancesButton);
            Utilities.deactivateSwitcherButton(allEventsButton);
        }
        // The click handler writes the filter flag to State before calling refreshList. buildList
        // reads the flag from State, so reversing the order would render the old filter.
        allEventsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utilities.activateSwitcherButton((MyApplication)getApplication(), allEventsButton);
                Utilities.deactivateSwitcherButton(onlyDistancesButton);
                StateHolder.getState().timelineFilterOnlyDistances = false;
                refreshList();
            }
        });
        onlyDistancesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utilities.activateSwitcherButton((MyApplication)getApplication(), onlyDistancesButton);
                Utilities.deactivateSwitcherButton(allEventsButton);
                StateHolder.getState().timelineFilterOnlyDistances = true;
                refreshList();
            }
        });
        ((SwipeRefreshLayout)findViewById(R.id.swiperefresh)).setOnRefreshListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.i("pausing activity");
        // Dropping the cached events forces refreshList in the next onResume to fetch them again
        // instead of re-rendering the old list.
        StateHolder.getState().timelineEvents = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.i("resuming activity");
        State state = StateHolder.getState();
        // The flag records whether any enabled challenge still has found POIs that are not saved.
        // In that case the GPS search is not started on this resume, and a save is started when
        // the network is available.
        boolean foundPoisUnsaved = false;
        for (POIType poiType : Utilities.getAllGenericPOIChallengeTypes()) {
            if (((MyApplication)getApplication()).poiChallengeEnabledForPoiType(poiType, StateHolder.getState().region)) {
                for (Integer poichallengeId : ((MyApplication)getApplication()).getPOIChallengeIdsForPoiType(poiType)) {
                    // The check runs per challenge id, so a save call is issued for every enabled
                    // challenge id that has unsaved POIs, even when several ids share the same POI
                    // type.
                    if (Utilities.getUnsavedFoundPOIIds(poiType, poichallengeId, state, getApplication(), fileCache).size() > 0) {
                        if (Utilities.isNetworkAvailable(this)) {
                            controller.saveFoundPOIsAsynchronously(this, poiType, fileCache);
                        }
                        foundPoisUnsaved = true;
                    }
                }
            }
        }
        // The search starts only when nothing is pending, so a new search cannot begin on this
        // resume while found POIs from earlier are waiting to be saved.
        if (!foundPoisUnsaved) {
            checkIfGpsIsEnabledAndStartSearchingForPOIs();
        }

        //display single entry GUI module if enabled
        if (Utilities.userParticipatesInRzaAndRecordingIsAllowedForDate(new Date())) {
            // Both widget variants exist in the layout. Only one is made visible, chosen by
            // whether the application enables the extended mode.
            if (((MyApplication)getApplication()).extendedRzaModeEnabled()) {
                //RZA mode extended
                findViewById(R.id.rzaSingleEntryExtended).setVisibility(View.VISIBLE);
                findViewById(R.id.rzaSingleEntrySimple).setVisibility(View.GONE);
                ImageView imageView = (ImageView) findViewById(R.id.rzaLogoExtended);
                // The logo comes from the URL in State when one is set. A null or malformed URL
                // falls back to the region's bundled logo resource.
                if (state.rzaLogoURL != null) {
                    try {
                        imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(state.rzaLogoURL), "png", imageView);
                    } catch (MalformedURLException e) {
                        logger.e("failed to load rza logo from: " + state.rzaLogoURL);
                        //use fallback from resources
                        imageView.setImageResource(((MyApplication)getApplication()).getRzaLogoResourceId(StateHolder.getState().region));
                    }
                } else {
                    //use fallback from resources
                    imageView.setImageResource(((MyApplication)getApplication()).getRzaLogoResourceId(StateHolder.getState().region));
                }
                Spinner spinner = ((Spinner) findViewById(R.id.rzaSingleEntryExtendedSpinner));
                spinner.getBackground().setColorFilter(getResources().getColor(R.color.rzaSingleEntryText), PorterDuff.Mode.SRC_ATOP);
                List<String> spinnerList = new ArrayList<>();
                spinnerList.add(getResources().getString(R.string.pleaseChoose));
                // Index 0 of the spinner is the "please choose" prompt, and the configured options
                // follow from index 1 on.
                spinnerList.addAll(Arrays.asList(getResources().getStringArray(R.array.rza_extended_options)));
                GenericSpinnerAdapter spinnerArrayAdapter = new GenericSpinnerAdapter(
                        this,
                        R.layout.rza_extended_spinner_item,
                        R.layout.rza_extended_spinner_item_dropdown,
                        spinnerList.toArray(new String[0]),
                        getResources().getColor(R.color.rzaSingleEntryText),
                        getResources().getColor(R.color.white),
                        getResources().getColor(R.color.white));
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.rza_extended_spinner_item_dropdown);
                spinner.setAdapter(spinnerArrayAdapter);
                // The listener is detached before the reset to index 0 and attached again
                // afterwards. The programmatic selection therefore cannot reach a listener left
                // from an earlier resume, and the new listener only sees later user choices.
                spinner.setOnItemSelectedListener(null);
                spinner.setSelection(0, false);
                // The listener receives the checkbox and today's date as dd.MM.yyyy, formatted
                // with the German locale.
                spinner.setOnItemSelectedListener(new RzaExtendedInputListener(this, controller, (AppCompatCheckBox)findViewById(R.id.rzaSingleEntrySaveDistanceCheckboxExtended), dateFormat.format(new Date()), true));
                View saveAlsoAsDistanceCheckbox = findViewById(R.id.rzaSingleEntrySaveDistanceCheckboxExtended);
                // Null in State counts as disabled: the checkbox is visible only when the
                // selection flag is exactly true, and likewise it starts checked only when the
                // saved flag is true.
                saveAlsoAsDistanceCheckbox.setVisibility(state.rzaAlsoSaveDistanceSelectionEnabled != null ? (state.rzaAlsoSaveDistanceSelectionEnabled ? View.VISIBLE : View.GONE) : View.GONE);
                ((AppCompatCheckBox)findViewById(R.id.rzaSingleEntrySaveDistanceCheckboxExtended)).setChecked(state.rzaAlsoSaveDistance != null ? (state.rzaAlsoSaveDistance ? true : false) : false);
            } else {
                //default RZA mode
                findViewById(R.id.rzaSingleEntrySimple).setVisibility(View.VISIBLE);
                findViewById(R.id.rzaSingleEntryExtended).setVisibility(View.GONE);
                ImageView imageView = (ImageView) findViewById(R.id.rzaLogoSimple);
                if (state.rzaLogoURL != null) {
                    try {
                        imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(state.rzaLogoURL), "png", imageView);
                    } catch (MalformedURLException e) {
                        logger.e("failed to load rza logo from: " + state.rzaLogoURL);
                        //use fallback from resources
                        imageView.setImageResource(((MyApplication)getApplication()).getRzaLogoResourceId(StateHolder.getState().region));
                    }
                } else {
                    //use fallback from resources
                    imageView.setImageResource(((MyApplication)getApplication()).getRzaLogoResourceId(StateHolder.getState().region));
                }
                TextView yesTextView = (TextView) findViewById(R.id.rzaSingleEntryStringYes);
                final TextView noTextView = (TextView) findViewById(R.id.rzaSingleEntryStringNo);
                ImageView yesImageView = (ImageView) findViewById(R.id.rzaSingleEntryImgYes);
                final ImageView noImageView = (ImageView) findViewById(R.id.rzaSingleEntryImgNo);
                // Both the icon and the text of each answer are made clickable and route to the
                // same handler. YES and NO therefore respond whichever part the user taps.
                yesImageView.setClickable(true);
                yesTextView.setClickable(true);
                yesImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        processRzaSingleEntry(RzaEntryState.YES);
                    }
                });
                yesTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        processRzaSingleEntry(RzaEntryState.YES);
                    }
                });
                noImageView.setClickable(true);
                noTextView.setClickable(true);
                noImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        processRzaSingleEntry(RzaEntryState.NO);
                    }
                });
                noTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        processRzaSingleEntry(RzaEntryState.NO);
                    }
                });
                // Simple mode shows or hides its own checkbox with the same null-as-false rule as
                // extended mode. processRzaSingleEntry later reads this checkbox's checked state.
                View saveAlsoAsDistanceCheckbox = findViewById(R.id.rzaSingleEntrySaveDistanceCheckboxSimple);
                saveAlsoAsDistanceCheckbox.setVisibility(state.rzaAlsoSaveDistanceSelectionEnabled != null ? (state.rzaAlsoSaveDistanceSelectionEnabled ? View.VISIBLE : View.GONE) : View.GONE);
                ((AppCompatCheckBox)findViewById(R.id.rzaSingleEntrySaveDistanceCheckboxSimple)).setChecked(state.rzaAlsoSaveDistance != null ? (state.rzaAlsoSaveDistance ? true : false) : false);
            }

            //refresh the single entry field state
            refreshRzaSingleEntryState();
        } else {
            //RZA single entry is disabled (do not show)
            findViewById(R.id.rzaSingleEntrySimple).setVisibility(View.GONE);
            findViewById(R.id.rzaSingleEntryExtended).setVisibility(View.GONE);
        }
        // Called on every resume. Because onPause cleared the events, this normally starts a new
        // fetch.
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.i("destroying activity");
        // Each thread still held in the map is stopped, so searches started by this instance do
        // not outlive it.
        for (Integer poiChallengeId : poiSearchThreadPerChallengeId.keySet()) {
            Utilities.stopPOISearchThread(poiSearchThreadPerChallengeId.get(poiChallengeId));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
            case Constants.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:
                // Fine and coarse location requests are handled alike. An empty result array, such
                // as from a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    logger.i("#### location permission was just granted");
                    //display GPS check dialog if GPS is not yet enabled
                    locationPermissionGranted = true;
                    // With permission granted but GPS off, the user is asked to enable it, and no
                    // search starts in this call.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        //display dialog to ask as user to enable GPS
                        Utilities.showGpsCheckDialog(this);
                    } else {
                        //start POI search
                        StateHolder.getState();
                        for (POIChallenge poiChallenge : ((MyApplication)getApplication()).getPOIChallenges()) {
                            // The thread already stored for the challenge id (null on the first
                            // start) is passed to the start call, and the returned thread replaces
                            // it in the map.
                            poiSearchThreadPerChallengeId.put(poiChallenge.getId(), Utilities.startGenericPOISearchThread(poiChallenge.getPoiType(), poiChallenge.getId(), null, this, controller, this, poiSearchThreadPerChallengeId.get(poiChallenge.getId()), imageCache, fileCache, null, null, null, null));
                        }
                    }
                } else {
                    logger.i("#### location permission was just denied");
                    // Recording the denial makes checkIfGpsIsEnabledAndStartSearchingForPOIs skip
                    // every later attempt in this instance.
                    locationPermissionGranted = false;
                }
                return;
            default:
                //skip
        }
    }

    private void checkIfGpsIsEnabledAndStartSearchingForPOIs() {
        // Runs unless the permission was denied. After a denial the search is not retried until
        // the activity is recreated.
        if (!Boolean.FALSE.equals(locationPermissionGranted)) {
            // When this check returns false nothing starts here. The search can then begin from
            // onRequestPermissionsResult once a grant arrives.
            if (Utilities.asyncCheckFineLocationRuntimePermission(this)) {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    //display dialog to ask as user to enable GPS
                    Utilities.showGpsCheckDialog(this);
                } else {
                    //start POI search
                    for (POIChallenge challenge : ((MyApplication)getApplication()).getPOIChallenges()) {
                        // A challenge without a POI type gets no search thread; it is logged and
                        // skipped.
                        if (challenge.getPoiType() == null) {
                            logger.e("######################## POIChallenge has no poiType! #####################");
                            continue;
                        }
                        // Calling this again on a later resume hands the existing thread for the
                        // id back to the start call, and the result replaces it in the map.
                        poiSearchThreadPerChallengeId.put(challenge.getId(), Utilities.startGenericPOISearchThread(challenge.getPoiType(), challenge.getId(), null, this, controller, this, poiSearchThreadPerChallengeId.get(challenge.getId()), imageCache, fileCache, null, null, null, null));
                    }
                }
            }
        }
    }

    @Override
    public void rebuildPOISearchFeedbackUi(boolean gpsFix, GpsReception gpsReception, boolean updateAfterSearchFinished, boolean newSearchItemFound) {
        // The restart button is hidden on every callback. The null checks let the method run
        // against a layout that lacks these views.
        View gpsSearchRestartBtn = timelineLayout.findViewById(R.id.poiCollectionLevelsGpsSearchRestartBtn);
        if (gpsSearchRestartBtn != null) {
            gpsSearchRestartBtn.setVisibility(View.GONE);
        }
        View gpsSearchIcon = timelineLayout.findViewById(R.id.poiCollectionLevelsGpsSearchIcon);
        if (gpsSearchIcon != null) {
            // Makes the search icon blink while the search runs, assuming this
            // method is called repeatedly. It is visible in the second half of each second, e.g.
            // 12750 ms gives 750 > 500 (shown) and 12300 ms gives 300 (hidden).
            if (!updateAfterSearchFinished && (SystemClock.elapsedRealtime() % 1000) > 500l) {
                gpsSearchIcon.setVisibility(View.VISIBLE);
            } else {
                gpsSearchIcon.setVisibility(View.GONE);
            }
        }
        // The list is rebuilt only once the search has finished and has found a new POI.
        if (updateAfterSearchFinished && newSearchItemFound) {
            refreshList();
        }
    }

    private void processRzaSingleEntry(RzaEntryState rzaEntryState) {
        logger.i(rzaEntryState + " was clicked");
        // YES maps to 1 and NO maps to 0. Any other enum value would keep -1.
        int value = -1;
        switch (rzaEntryState) {
            case YES:
                value = 1;
                break;
            case NO:
                value = 0;
                break;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        //also persist "save as distance" flag
        State state = StateHolder.getState();
        // This reads the simple-mode checkbox, which matches the yes/no views that call this
        // method. The value is stored in State so the next onResume shows the same checked state.
        state.rzaAlsoSaveDistance = ((AppCompatCheckBox)findViewById(R.id.rzaSingleEntrySaveDistanceCheckboxSimple)).isChecked();
        // State is persisted explicitly before the asynchronous save starts, so the choice
        // survives even if the save or the process fails.
        Utilities.explicitlyPersistState(this);
        // The entry is sent for today's date formatted as dd.MM.yyyy. The form changes only
        // through afterSuccessfulRzaSingleEntrySave, not here.
        controller.saveRzaEntryAsynchronously(dateFormat.format(new Date()), value, state.rzaAlsoSaveDistance);
    }

    public void afterSuccessfulRzaSingleEntrySave() {
        // Marking today as done switches the widget to its confirmation view immediately, without
        // a new fetch.
        StateHolder.getState().rzaSingleEntryWasMadeForToday = true;
        refreshRzaSingleEntryState();
    }

    //refresh the single entry field state
    private void refreshRzaSingleEntryState() {
        final State state = StateHolder.getState();
        // Each branch sets the visibility of both the question views and the confirmation views,
        // so the widget looks right whichever state it was in before.
        if (StateHolder.getState().rzaSingleEntryWasMadeForToday) {
            if (((MyApplication)getApplication()).extendedRzaModeEnabled()) {
                //hide "do you ride to work" text and input checkboxes
                ((TextView) findViewById(R.id.rzaSingleEntryDidYouRideToWorkTodayTextExtended)).setVisibility(View.GONE);
                findViewById(R.id.rzaSingleEntryInputRowExtended).setVisibility(View.GONE);
                View saveDistanceCheckbox = findViewById(R.id.rzaSingleEntrySaveDistanceCheckboxExtended);
                boolean saveDistanceConfigEnabled = state.rzaAlsoSaveDistanceSelectionEnabled != null && state.rzaAlsoSaveDistanceSelectionEnabled;
                saveDistanceCheckbox.setVisibility(View.GONE);
                //show "your data saved" confirmation text
                ((TextView) findViewById(R.id.rzaSingleEntrySaveConfirmationTextExtended)).setText(state.rzaJourneyPercentageLabel);
                ((TextView) findViewById(R.id.rzaSingleEntrySaveConfirmationTextExtended)).setVisibility(View.VISIBLE);
                //make the text area visible ("view and edit or delete ...")
                findViewById(R.id.rzaSingleEntryLinkArrowExtended).setVisibility(View.VISIBLE);
            } else {
                //hide "do you ride to work" text and yes/no icons/texts
                ((TextView) findViewById(R.id.rzaSingleEntryDidYouRideToWorkTodayTextSimple)).setVisibility(View.GONE);
                findViewById(R.id.rzaSingleEntryInputRowSimple).setVisibility(View.GONE);
                View saveDistanceCheckbox = findViewById(R.id.rzaSingleEntrySaveDistanceCheckboxSimple);
                boolean saveDistanceConfigEnabled = state.rzaAlsoSaveDistanceSelectionEnabled != null && state.rzaAlsoSaveDistanceSelectionEnabled;
                saveDistanceCheckbox.setVisibility(View.GONE);
                //show "your data saved" confirmation text
                ((TextView) findViewById(R.id.rzaSingleEntrySaveConfirmationTextSimple)).setVisibility(View.VISIBLE);
                //make the text area visible ("view and edit or delete ...")
                findViewById(R.id.rzaSingleEntryLinkArrowSimple).setVisibility(View.VISIBLE);
            }
            //add click listener to single entry field
            final Activity thisActivity = this;
            // setOnClickListener also makes the view clickable. The else branch turns that off
            // again when no entry exists, so tapping the area then does nothing.
            findViewById(R.id.rzaSingleInput).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(thisActivity, RzaActivity.class));
                    logger.i("§§§§ finishing activity §§§§");
                    thisActivity.finish();
                }
            });
        } else {
            if (((MyApplication)getApplication()).extendedRzaModeEnabled()) {
                //show "do you ride to work" text and input checkboxes
                ((TextView) findViewById(R.id.rzaSingleEntryDidYouRideToWorkTodayTextExtended)).setVisibility(View.VISIBLE);
                findViewById(R.id.rzaSingleEntryInputRowExtended).setVisibility(View.VISIBLE);
                findViewById(R.id.rzaSingleEntrySaveDistanceCheckboxExtended).setVisibility(state.rzaAlsoSaveDistanceSelectionEnabled != null && state.rzaAlsoSaveDistanceSelectionEnabled ? View.VISIBLE : View.GONE);
                //hide "your data saved" confirmation text
                ((TextView) findViewById(R.id.rzaSingleEntrySaveConfirmationTextExtended)).setVisibility(View.GONE);
                //make the text area invisible ("view and edit or delete ...")
                findViewById(R.id.rzaSingleEntryLinkArrowExtended).setVisibility(View.GONE);
            } else {
                //show "do you ride to work" text and yes/no icons/texts
                ((TextView) findViewById(R.id.rzaSingleEntryDidYouRideToWorkTodayTextSimple)).setVisibility(View.VISIBLE);
                findViewById(R.id.rzaSingleEntryInputRowSimple).setVisibility(View.VISIBLE);
                findViewById(R.id.rzaSingleEntrySaveDistanceCheckboxSimple).setVisibility(state.rzaAlsoSaveDistanceSelectionEnabled != null && state.rzaAlsoSaveDistanceSelectionEnabled ? View.VISIBLE : View.GONE);
                //hide "your data saved" confirmation text
                ((TextView) findViewById(R.id.rzaSingleEntrySaveConfirmationTextSimple)).setVisibility(View.GONE);
                //make the text area invisible ("view and edit or delete ...")
                findViewById(R.id.rzaSingleEntryLinkArrowSimple).setVisibility(View.GONE);
            }
            //remove click listener from single entry field
            findViewById(R.id.rzaSingleInput).setClickable(false);
        }
    }

    public void refreshList() {
        State state = StateHolder.getState();
        // A null event array means no usable cache. Non-null, including an empty array, is
        // rendered directly.
        if (state.timelineEvents == null) {
            //retrieve events from API /Backend
            logger.i("fetching timeline events");
            // INVISIBLE, rather than GONE, hides the old list while keeping its space, and the
            // progress indicator shows during the fetch.
            findViewById(R.id.timelineProgressIndicator).setVisibility(View.VISIBLE);
            findViewById(R.id.timelineEventsListContainer).setVisibility(View.INVISIBLE);
            // With POI challenges configured, found POIs are loaded before the timeline events.
            // Otherwise only the events are fetched.
            if (((MyApplication)getApplication()).getPOIChallenges().size() > 0) {
                controller.getFoundPOIsAndThenTimelineEventsAsynchronously(this);
            } else {
                controller.getTimelineEventsAsynchronously();
            }
        } else {
            //use events from state
            initialize(state);
            buildList();
        }
    }

    public void initialize(State state) {
        logger.i("initializing timeline ...");
        // Only hides the "no events" text. buildList decides whether it is shown.
        findViewById(R.id.noTimelineEventsAvailableInfoText).setVisibility(View.INVISIBLE);
    }

    public void buildList() {
        final Activity thisActivity = this;
        final State state = StateHolder.getState();
        final ListView list = (ListView) findViewById(R.id.timelineEventsList);
        //prepare events list (using the "show only distances" filter if enabled by the user)
        List<TimelineEvent> filteredList = new ArrayList<>();
        // Requires state.timelineEvents to be non-null. The loop dereferences it, so buildList
        // must only run after events are stored.
        for (TimelineEvent event : state.timelineEvents) {
            // With the filter off, every event passes. With it on, only rza, poi_found, km and
            // km_gesamt pass; for example [message, km, goal] becomes [km].
            if (!state.timelineFilterOnlyDistances ||
                    event.getType().equals("rza") ||
                    event.getType().equals("poi_found") ||
                    event.getType().equals("km") ||
                    event.getType().equals("km_gesamt")) {
                filteredList.add(event);
            }
        }
        logger.i("showing timeline event list");
        TimelineEventsAdapter adapter = new TimelineEventsAdapter(this, imageCache, fileCache,  filteredList.toArray(new TimelineEvent[0]));
        list.setAdapter(adapter);
        // The handler reads the tapped item from the adapter, so positions refer to the filtered
        // list, not to state.timelineEvents.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TimelineEvent event = (TimelineEvent) parent.getItemAtPosition(position);
                logger.i("event item was clicked: " + event.getType() + "/" + event.getTitle());
                // The checks run in order: known types first, then a non-blank link, then
                // targetView. A goal or message event whose feature is disabled for the region
                // therefore falls through, and it opens its link if it has one.
                if (event.getType().equals("km_gesamt")) {
                    //load "my account" view
                    logger.i("switching to my account view");
                    startActivity(new Intent(thisActivity, MyAccountActivity.class));
                    logger.i("§§§§ finishing activity §§§§");
                    thisActivity.finish();
                } else if (event.getType().equals("poi_collection_levels")) {
                    //load "my passathon" view
                    POIChallenge challengeConfig = Utilities.getChallengeConfigForId(event.getS_Aktion());
                    // Only a LIGHTHOUSE challenge opens the passathon screen, with the challenge
                    // id and POI type as extras. An unknown id gives a null config and starts
                    // nothing.
                    if (challengeConfig != null && challengeConfig.getPoiType() == POIType.LIGHTHOUSE) {
                        //run passathon related action
                        logger.i("switching to passathon overview");
                        Intent intent = new Intent(thisActivity, PassathonActivity.class);
                        intent.putExtra("challengeId", event.getS_Aktion());
                        intent.putExtra("poiType", challengeConfig.getPoiType());
                        startActivity(intent);
                    }
                    // finish runs whether or not the passathon activity was started.
                    logger.i("§§§§ finishing activity §§§§");
                    thisActivity.finish();
                } else if (event.getType().equals("poi_found")) {
                    //load entry webview
                    POIChallenge challengeConfig = Utilities.getChallengeConfigForId(event.getS_Aktion());
                    // A missing challenge config falls back to the literal "Punkt" as the dialog
                    // title.
                    String itemName = challengeConfig != null ? challengeConfig.getPoi_name_singular() : "Punkt";
                    if (event.getLink() != null) {
                        try {
                            // The user's API token is appended as the query parameter t. Any
                            // failure while opening the dialog is logged rather than thrown.
                            String eventUrl = event.getLink() + "?t=" + state.userApiToken;
                            Utilities.showWebviewDialog(thisActivity, eventUrl, itemName, false);
                        } catch (Throwable t) {
                            logger.e("failed to open webview dialog for URL: " + event.getLink(), t);
                        }
                    } else {
                        logger.e("timeline event entry link is null");
                    }
                } else if (event.getType().equals("km")) {
                    //open the update entry dialog
                    logger.i("showing update entry dialog");
                    showUpdateEntryDialog(event);
                } else if (event.getType().equals("rza")) {
                    // Only a positive value opens the edit dialog. A null or zero value opens the
                    // RZA screen instead, and only if today's date still allows changes; otherwise
                    // the tap does nothing.
                    if (event.getValue() != null && event.getValue() > 0) {
                        //open the update entry dialog
                        logger.i("showing update entry dialog");
                        showUpdateEntryDialog(event);
                    } else {
                        //load the RZA view
                        if (Utilities.userParticipatesInRzaAndModificationIsAllowedForDate(new Date())) {
                            logger.i("switching to RZA view");
                            startActivity(new Intent(thisActivity, RzaActivity.class));
                            logger.i("§§§§ finishing activity §§§§");
                            thisActivity.finish();
                        }
                    }
                } else if (event.getType().equals("goal") && ((MyApplication) getApplication()).goalsEnabled(StateHolder.getState().region)) {
                    //load the goals view
                    logger.i("switching to goals list view");
                    Intent intent = new Intent(thisActivity, GoalsActivity.class);
                    startActivity(intent);
                    logger.i("§§§§ finishing activity §§§§");
                    thisActivity.finish();
                } else if (event.getType().equals("message") && ((MyApplication)getApplication()).messagingEnabled(StateHolder.getState().region)) {
                    //load message detail page
                    logger.i("switching to message detail view");
                    Intent intent = new Intent(thisActivity, MessagesActivity.class);
                    intent.putExtra("triggerViewMessage", true);
                    intent.putExtra("datetime", event.getDatetime());
                    intent.putExtra("message", event.getMessage());
                    intent.putExtra("messageId", event.getMessage_id());
                    intent.putExtra("read", event.isRead());
                    intent.putExtra("senderId", event.getSender_id());
                    intent.putExtra("senderName", event.getSender_name());
                    intent.putExtra("subject", event.getSubject());
                    intent.putExtra("systemMessage", event.isSystem_message());
                    startActivity(intent);
                    logger.i("§§§§ finishing activity §§§§");
                    thisActivity.finish();
                } else if (event.getLink() != null && event.getLink().trim().length() > 0) {
                    //open the event link in a browser webview
                    logger.i("opening timeline event link in browser");
                    Utilities.showWebviewDialog(thisActivity, event.getLink(), null, false);
                } else if (event.getTargetView() != null) {
                    if (event.getTargetView().equalsIgnoreCase("friendList")) {
                        //load rankings view
                        logger.i("switching to friendship rankings view");
                        startActivity(new Intent(thisActivity, RankingsActivity.class));
                        logger.i("§§§§ finishing activity §§§§");
                        thisActivity.finish();
                    } else {
                        logger.e("unrecognized targetView: " + event.getTargetView());
                    }
                }
            }
        });
        //hide "no events available" info text (if events are available)
        if (state.timelineEvents != null && state.timelineEvents.length != 0) {
            // The check uses the unfiltered array. When the filter removes every event, the list
            // is empty and the info text stays hidden.
            findViewById(R.id.noTimelineEventsAvailableInfoText).setVisibility(View.GONE);
        } else {
            //display info text "no timeline events available yet"
            findViewById(R.id.noTimelineEventsAvailableInfoText).setVisibility(View.VISIBLE);
        }
        //update refresh indicator if a refresh cycle was in progress
        ((SwipeRefreshLayout)findViewById(R.id.swiperefresh)).setRefreshing(false);
        // The flag is reset on this activity's own intent after the first play. Later buildList
        // calls from refreshes or filter clicks therefore stay silent.
        if (getIntent().getBooleanExtra("playBikeBellSound", false)) {
            Ghettoblaster.playBikeBellSound(this);
            //switch off bike bell flag after the first sound was played
            getIntent().putExtra("playBikeBellSound", false);
        }
    }

    /**
     * displays an update entry dialog (for km or RZA)
     */
    private void showUpdateEntryDialog(final TimelineEvent event) {
        // Builds the dialog for one km or rza event. It is prefilled from the event, and its
        // buttons send an update or a deletion through the controller.
        final Activity thisActivity = this;
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.update_entry_dialog, null);
        State state = StateHolder.getState();
        Drawable editFieldDrawable = ResourcesCompat.getDrawable(getResources(), ((MyApplication)getApplication()).getKmEntryImgResourceId(), null);
        Drawable editHoehenmeterFieldDrawable = ResourcesCompat.getDrawable(getResources(), ((MyApplication)getApplication()).getVerticalMetersEntryImgResourceId(), null);
        //format the main distance/reading controls
        View editDistanceOrRzaRow = dialogView.findViewById(R.id.updateEntryEditDistanceOrReadingFieldAndLabel);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)editDistanceOrRzaRow.getLayoutParams();
        View editHMRow = dialogView.findViewById(R.id.updateEntryEditVerticalDistanceFieldAndLabel);

        // Converts 2 dp to pixels and truncates. A density of 3.0 gives 6 px, and 1.5 gives 3 px.
        layoutParams.rightMargin = (int)(getResources().getDisplayMetrics().density * 2);
        editDistanceOrRzaRow.setLayoutParams(layoutParams);
        editHMRow.setVisibility(View.VISIBLE);
        EditText editHMField = (EditText) dialogView.findViewById(R.id.updateEntryEditVerticalDistanceField);
        editHMField.setCompoundDrawablesWithIntrinsicBounds(editHoehenmeterFieldDrawable, null, null, null);
        editHMField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());
        final EditText editDistanceOrRzaField = (EditText) dialogView.findViewById(R.id.updateEntryEditDistanceOrReadingField);
        final TextView distanceOrRzaLabel = (TextView) dialogView.findViewById(R.id.updateEntryEditDistanceOrReadingLabel);
        final EditText commentField = (EditText) dialogView.findViewById(R.id.updateEntryCommentTextfield);
        commentField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());
        commentField.setText(event.getUserInfo());
        editDistanceOrRzaField.setCompoundDrawablesWithIntrinsicBounds(editFieldDrawable, null, null, null);
        editDistanceOrRzaField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());
        // A null value leaves the field empty. Otherwise the utility formats the number in its
        // standard form.
        editDistanceOrRzaField.setText(event.getValue() == null ? "" : Utilities.getStandardNumberStr(event.getValue()));
        // A null Hoehenmeter also leaves its field empty, and a present one is shown without
        // fraction digits.
        editHMField.setText(event.getHoehenmeter() != null ? Utilities.getNoFractionDigitsNumberStr(event.getHoehenmeter()) : "");
        final Button zaehlerwechselButton = dialogView.findViewById(R.id.updateEntryZaehlerwechselButton);
        // The handler passes whether the event has a Zaehlerwechsel and, if so, its value
        // converted by intValue(). Without one, null is passed.
        zaehlerwechselButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.showZaehlerwechselDialog(thisActivity, controller,
                        event.getZaehlerwechsel() != null, null,
                        event.getZaehlerwechsel() != null ? Integer.valueOf(event.getZaehlerwechsel().intValue()) : null,
                        null,
                        event);
            }
        });

        // Zaehlerstand submissions get the reading label, and the button shows only when a
        // Zaehlerwechsel exists. Other submission types get the distance label and always hide the
        // button.
        if (event.getSubmission_type().equals("Zaehlerstand")) {
            distanceOrRzaLabel.setText(getResources().getString(R.string.pleaseEnterReading));
            if (event.getZaehlerwechsel() != null) {
                zaehlerwechselButton.setVisibility(View.VISIBLE);
            }
        } else {
            distanceOrRzaLabel.setText(getResources().getString(R.string.pleaseEnterDistance));
            zaehlerwechselButton.setVisibility(View.GONE);
        }
        ((TextView)dialogView.findViewById(R.id.updateEntryDateAndBikeLabel)).setText(event.getDatum() + ", " + event.getRad_name());
        //build and display dialog
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        // The dialog uses AlertDialogTheme through a ContextThemeWrapper. Its three buttons are
        // attached after create().
        AlertDialog dialog = new AlertDialog.Builder(contextThemeWrapper)
                .setTitle(getResources().getString(R.string.editLastEntryHeadline))
                .setView(dialogView)
                .create();
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Delete first closes the edit dialog and then asks for confirmation. Only a positive
        // answer sends anything.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.deleteEntry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog1, int which) {
                dialog1.dismiss();
                //show confirm deletion dialog
                Utilities.showGenericQuestionDialog(thisActivity, getResources().getString(R.string.doYouReallyWantToDelete), getResources().getString(R.string.doYouReallyWantToDeleteThisEntry), new AlertDialogDecisionHandler() {
                    @Override
                    public void handlePositiveDecision() {
                        //hide virtual keyboard
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editDistanceOrRzaField.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(editHMField.getWindowToken(), 0);
                        //send update request
                        LastEntriesDataEntry dataEntry = new LastEntriesDataEntry();
                        // A deletion is sent as an update for the same date, bike and trip, with
                        // null value, null Hoehenmeter and a null comment.
                        dataEntry.setDatum(event.getDatum());
                        dataEntry.setValue(null);
                        dataEntry.setHoehenmeter(null);
                        dataEntry.setS_Rad(event.getS_Rad());
                        // Passing the activity lets the controller report back to it once the
                        // asynchronous update completes.
                        controller.updateEntryAsynchronously(dataEntry, event.getS_Fahrt(), null, thisActivity);
                    }

                    @Override
                    public void handleNegativeDecision() {
                        //nothing to do
                    }
                });
            }
        });
        // Save reads both fields, normalises them and parses them. It sends the update and closes
        // the dialog only if parsing succeeds.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //hide virtual keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editDistanceOrRzaField.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(editHMField.getWindowToken(), 0);
                // The raw text is read before sanitising. The error toast below reports this raw
                // distance text, not the sanitised string.
                String distanceStr = editDistanceOrRzaField.getText().toString();
                String verticalMetersStr = editHMField.getText().toString();
                distanceStr = Utilities.sanitizeFloatString(distanceStr);
                // A blank distance becomes null, so it is sent as no value instead of failing to
                // parse.
                distanceStr = distanceStr.trim().equals("") ? null : distanceStr;
                // Blank text or the literal "null" in the Hoehenmeter field both become null and
                // are sent as no value.
                verticalMetersStr = (verticalMetersStr.trim().equals("") || verticalMetersStr.trim().equals("null")) ? null : verticalMetersStr;
                try {
                    LastEntriesDataEntry dataEntry = new LastEntriesDataEntry();
                    dataEntry.setDatum(event.getDatum());
                    // Float.parseFloat throws NumberFormatException for text that is not a number
                    // after sanitising, which leads to the catch below.
                    dataEntry.setValue(distanceStr == null ? null : Float.parseFloat(distanceStr));
                    // Integer.parseInt accepts whole numbers only. For example "12.5" throws and
                    // shows the error toast, while "120" is sent as 120.
                    dataEntry.setHoehenmeter(verticalMetersStr != null ? Integer.parseInt(verticalMetersStr) : null);
                    dataEntry.setS_Rad(event.getS_Rad());
                    controller.updateEntryAsynchronously(dataEntry, event.getS_Fahrt(), commentField.getText().toString(), thisActivity);
                    // Only reached when both parses succeed and the update call has been issued.
                    dialog.dismiss();
                } catch (NumberFormatException e) {
                    //cancel last toast and display new error message toast window
                    LastToastHolder.cancelLastToast();
                    // The message combines the localised invalid-value text, the raw distance with
                    // "km", and the Hoehenmeter with "m". A null Hoehenmeter appears as the text
                    // "null".
                    String errorMsg = getResources().getString(R.string.invalidValue) + editDistanceOrRzaField.getText().toString() + " km / " + getResources().getString(R.string.verticalMeters) + ": " + verticalMetersStr + " m";
                    // The message is wrapped in an HTML font tag so the toast text shows in red.
                    // The previous toast was cancelled above, so only the newest error stays on
                    // screen.
                    Toast toast = Toast.makeText(thisActivity, Html.fromHtml("<font color='#ff0000'>" + errorMsg + "</font>"), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
                    toast.show();
                    LastToastHolder.setLastToast(toast);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onRefresh() {
        logger.i("refreshing list");
        //clear state.timelineEvents (refresh will be done asynchronously)
        StateHolder.getState().timelineEvents = null;
        // Because the cache was just cleared, this always starts a new asynchronous fetch. The
        // swipe spinner keeps running until buildList stops it.
        refreshList();
    }
}
