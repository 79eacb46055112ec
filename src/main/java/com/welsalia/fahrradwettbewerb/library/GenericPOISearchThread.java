/*
 * Checks whether the last known location lies within a collection radius of any not-yet-collected
 * point of interest of one type and challenge, and records each new one. initialize builds the
 * candidate list and, when a route id is given, requests route details. attemptSearch uses that
 * list, so initialize must run before it. Each nearby id not yet found is appended to the found
 * and unsaved lists in the shared state and handled as a find, and an asynchronous save starts
 * when a network is available. A good-GPS attempt then clears active and, after a find, restyles
 * the map pins if a dialog, layer and icon were supplied.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.util.List;
import java.util.Timer;

public class GenericPOISearchThread extends POISearchThread {

    private static final Logger logger = Logger.getLogger(GenericPOISearchThread.class);

    /**
     * Filled by initialize and dereferenced by attemptSearch without a null check. It is not
     * shrunk here when a location is collected, so repeat finds are filtered by the found-id check
     * instead.
     */
    private List<Location> listOfAllNonCollectedPOIs;
    
    private POIType poiType;
    private ImageCache imageCache;
    private FileCache fileCache;
    private Integer challengeId;
    /**
     * May be null; only a non-null value triggers the route-details request in initialize.
     */
    private Integer routeId;

	///// CONSTRUCTOR with all the fun stuff
    
    public GenericPOISearchThread(final POIType poiType,
                                  final Integer challengeId,
                                  final Integer routeId,
            					  final Activity activity,
								  final Controller controller,
	        					  final POISearchFeedbackReceiverActivity originatingActivity,
                                  final LocationUpdateReceiver locUpdReceiver,
                                  final ImageCache imageCache,
                                  final FileCache fileCache,
	        					  final Dialog originatingDialog,
								  final GeoJsonLayer poiLayer,
								  final BitmapDescriptor poiFoundIcon,
                                  final Timer originatingTimer) {
    	super(activity, controller, originatingActivity, locUpdReceiver, originatingDialog, poiLayer, poiFoundIcon, originatingTimer);
        this.poiType = poiType;
        this.challengeId = challengeId;
        this.routeId = routeId;
    	this.imageCache = imageCache;
    	this.fileCache = fileCache;
    }

    @Override
    protected void initialize() {
        this.listOfAllNonCollectedPOIs = Utilities.recreateListOfAllNonCollectedPOIs(
                this.poiType,
                this.challengeId,
                this.activity.getApplication(),
                this.fileCache);
        if (this.routeId != null) {
            // we are in route mode! fetch route details
            final MyApplication app = (MyApplication) this.activity.getApplication();
            // The returned value is discarded here.
            app.getRouteDetailsForPOITypeChallengeIdAndRouteId(this.challengeId, this.routeId);
        }
    }

	@Override
	protected void attemptSearch() {
		
		GpsReception gpsReception = this.locUpdReceiver.getGPSReception();
        // GPS counts as good enough only with a fix and a reception of GOOD, OK or WEAK. With NONE
        // or BAD the method returns without touching any state, and active stays unchanged.
        boolean gpsGoodEnough = this.locUpdReceiver.isGpsFix() &&
        						!gpsReception.equals(GpsReception.NONE) &&
        						!gpsReception.equals(GpsReception.BAD);
        
        if (gpsGoodEnough) {
            // we only look for POIs if the gps is good enough
        	
            // radius within which we find POIs, in metres
            int radius = Config.POI_COLLECT_DISTANCE_METERS;
        	// TODO remove after testing!
            if(StateHolder.getState().username != null && StateHolder.getState().username.equalsIgnoreCase("atest1")) {
        		// For that one user name the testing radius replaces the normal one. When a map
        		// layer and found icon are both present, the map testing radius replaces it
        		// instead.
        		radius = Config.POI_COLLECT_DISTANCE_METERS_FOR_TESTING_FROM_HOME;
                if(this.poiLayer != null && this.poiFoundIcon != null) radius = Config.POI_COLLECT_DISTANCE_METERS_FOR_TESTING_VIA_MAP_FROM_HOME;
        	}
            
            // determine what POIs are nearby
            List<Location> nearbyPOIs = Utilities.getNearbyPOILocations(
                    locUpdReceiver.getLastLocation(),
                    this.listOfAllNonCollectedPOIs.toArray(new Location[]{}),
                    radius);

            // A null or empty result means nothing is in range, and control still falls through to
            // clear active below.
            if (nearbyPOIs != null && !nearbyPOIs.isEmpty()) {
            	// POI found (or even several)!! 

            	com.welsalia.fahrradwettbewerb.library.State state = StateHolder.getState();
            	for(Location nearbyPOI : nearbyPOIs) {
                    String poiId = Utilities.location2Id(nearbyPOI);
                    
                    // The found list is read again for each nearby location, after the previous
                    // iteration has stored its update in the state.
                    List<String> foundPOIs =
                            Utilities.getFoundPOIIds(this.poiType,
                                                     this.challengeId,
                                                     state,
                                                     this.activity.getApplication(),
                                                     this.fileCache);
                    if (!foundPOIs.contains(poiId)) {
                        // new POI found!
                    	
                    	// remember the POI for display when returning to map
                        foundPOIs.add(poiId);
                    	// The found list is written back before the collection level is computed.
                    	// The level is based on the local list's size including this find, so with
                    	// 4 ids already found it receives 5.
                    	Utilities.putFoundPOIIds(this.challengeId, state, foundPOIs);
                        List<String> unsavedFoundPOIs =
                                Utilities.getUnsavedFoundPOIIds(this.poiType,
                                                                this.challengeId,
                                                                state,
                                                                this.activity.getApplication(),
                                                                this.fileCache);
                        // Every new find is queued as unsaved, whether or not a network is
                        // available. The save below is started only when online.
                        unsavedFoundPOIs.add(poiId);
                    	Utilities.putUnsavedFoundPOIIds(this.challengeId, state, unsavedFoundPOIs);

                        int collectionLevel =
                                Utilities.getPOICollectionLevel(this.poiType, this.challengeId, foundPOIs.size());

                        Utilities.handleNewPOIFoundInNonTrackingScenario(
                                this.poiType,
                                this.challengeId,
                                this.activity,
                                state,
                                poiId,
                                this.imageCache,
                                this.fileCache,
                                collectionLevel,
                                true);
                        
                        if(Utilities.isNetworkAvailable(this.activity)) {
                            // online, store found POI in DB directly (but still asynchronously)
                            logger.i("saving found POIs now");
                            // This runs once per new find, so several finds in one attempt start
                            // several asynchronous saves.
                            this.controller.saveFoundPOIsAsynchronously(this.activity, this.poiType, this.fileCache);
                        }
                        
                        this.newPOIWasFound = true;
                    }

                }

            }


            // Reached only on the good-GPS path, whether or not anything was found.
            this.active = false;
            if(this.newPOIWasFound) {
            	// Pin restyling needs all three of dialog, layer and icon. The found ids are read
            	// fresh from the state, so the pins reflect every find from this attempt.
            	if(this.originatingDialog != null && this.poiLayer != null && this.poiFoundIcon != null) {
            		// trigger reloading and relabeling of map since new POI was found!
                	Utilities.updateFoundPOIsPinStyles(
                            this.poiLayer,
                            Utilities.getFoundPOIIds(this.poiType,
                                                     this.challengeId,
                                                     StateHolder.getState(),
                                                     this.activity.getApplication(),
                                                     this.fileCache),
                            this.poiType,
                            this.poiFoundIcon);
                }
            }

        }

	}
	
}
