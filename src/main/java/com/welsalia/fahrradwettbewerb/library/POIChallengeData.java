/*
 * Loads the route and POI data of a POI challenge. getDataOfRoute takes one route's details from
 * the application, fetches its route, POI and pin icon files through the file cache and parses
 * them. getDataOfAllRoutes repeats this for a list of route ids, and getAllValidPOIIDs uses that
 * list. Every method catches any Throwable, logs it, sends it to the server with the current
 * username, and returns what it has so far.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.app.Application;

import com.welsalia.fahrradwettbewerb.library.backend.RouteDetails;
import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.ProgressUpdateReceiver;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * util methods to fetch POI challenge data (routes/POIs files)
 * 
 * 
 */
public class POIChallengeData {
	private static final Logger logger = Logger.getLogger(POIChallengeData.class);

	/**
	 * Routes come back in the order of the given ids. A route that comes back null throws, which
	 * ends the loop, so only the routes before it are returned: for ids 4, 7 and 9, with 7
	 * failing, only route 4 is returned. An empty id list gives an empty result. When
	 * progressUpdateReceiver is set, activity must be set too, because progress is posted through
	 * it.
	 */
	public static List<POIRoute> getDataOfAllRoutes(final Application app, final int challengeId, List<Integer> routeIdsWithoutErrorReports, final FileCache fileCache, final ProgressUpdateReceiver progressUpdateReceiver, final Activity activity) {
		List<POIRoute> result = new ArrayList<POIRoute>();
		
		int routeNum = 0;
		try {
			final int numRoutes = routeIdsWithoutErrorReports.size();
			for (Integer routeId: routeIdsWithoutErrorReports) {
				logger.i("getting POI/route data for route #"+routeId);
				POIRoute route = getDataOfRoute(app, challengeId, routeId, fileCache);
				
				if (route == null) {
					Utilities.sendLogMsgToServer(StateHolder.getState().username + " | " + "getting POI/route data for route #"+routeId+" failed! route is null!");
					throw new RuntimeException("getting POI/route data for route #"+routeId+" failed! route is null!");					
				} else {
					result.add(route);
				}
				
				routeNum++;

                if (progressUpdateReceiver != null) {
                    // publish progress
                    final float percentage = routeNum*100 / numRoutes;
                    // The receiver is called on the UI thread. percentage is final so that the
                    // Runnable can capture it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressUpdateReceiver.updateProgressInfo(percentage);
                        }
                    });
                }
				
			}
		} catch (Throwable e) {
			// Also reached through the null-route exception above, so the routes gathered before
			// it are kept.
			logger.e("failed to fetch POI/route data from json files!", e);
			Utilities.sendLogMsgToServer(StateHolder.getState().username + " | " + "failed to fetch POI/route data from json files!" + " | " + e.getMessage());
		}
		
		return result;

	}
	
	
	
	/**
	 * Returns null when the details lookup or a data file fetch fails before the POIRoute is
	 * built. If a pin icon fetch fails afterwards, the built route is still returned, without the
	 * icon files not yet set.
	 */
	public static POIRoute getDataOfRoute(Application app, int challengeId, int routeId, FileCache fileCache) {
		POIRoute result = null;
		try {
			logger.i("getting POI/route data for route #"+routeId);
			RouteDetails routeDetails = ((MyApplication)app).getRouteDetailsForPOITypeChallengeIdAndRouteId(challengeId, routeId);
			
			// The route file is skipped only when there is no route URL and the route is not
			// displayed. The POI file is skipped when there is no POI URL.
			result = Utilities.getPOIRouteDataFromJsonFile(
					routeId, 
					((routeDetails.getRoute_json_url() == null) && !routeDetails.isDisplay_route()) ? null : fileCache.getFileFromUrlOrStorage(new URL(routeDetails.getRoute_json_url()), "json"), 
					routeDetails.getPois_json_url() != null ? fileCache.getFileFromUrlOrStorage(new URL(routeDetails.getPois_json_url()), "json") : null,
					routeDetails.isDisplay_route());
			result.setName(routeDetails.getName());
			result.setDisplayRoute(routeDetails.isDisplay_route());
			result.setPinIconOnFile(fileCache.getFileFromUrlOrStorage(new URL(routeDetails.getPin_icon_on()), "png"));
			result.setPinIconOffFile(fileCache.getFileFromUrlOrStorage(new URL(routeDetails.getPin_icon_off()), "png"));
		} catch (Throwable e) {
			logger.e("failed to fetch POI/route data from json files for route id #"+routeId, e);
			Utilities.sendLogMsgToServer(StateHolder.getState().username + " | " + "failed to fetch POI/route data from json files for route id #" + routeId + " | " + e.getMessage());
		}
		
		return result;
		
	}
	
	
	/**
	 * Returns each POI id once, in the order first met. A route whose POI list throws is skipped,
	 * and the other routes still count. Receiver and activity are null, so no progress is posted.
	 */
	public static List<String> getAllValidPOIIDs(Application app, int challengeId, List<Integer> routeIdsWithoutErrorReports, FileCache fileCache) {
		List<String> validPOIIds = new ArrayList<String>();
		
		try {
			List<POIRoute> routes = getDataOfAllRoutes(app, challengeId, routeIdsWithoutErrorReports, fileCache, null, null);
			for (POIRoute route: routes) {
				try {
					for (POI poi: route.getPOIs(app)) {
						if (!validPOIIds.contains(poi.getId())) {
							validPOIIds.add(poi.getId());
						}
					}
				} catch (Throwable e) {
					logger.e("failed to get valid POI ID list for route #"+route.getId(), e);
					Utilities.sendLogMsgToServer(StateHolder.getState().username + " | " + "failed to get valid POI ID list for route #" + route.getId() + " | " + e.getMessage());				}
			}
		} catch (Throwable e) {
			logger.e("failed to get valid POI ID list", e);
			Utilities.sendLogMsgToServer(StateHolder.getState().username + " | " + "failed to get valid POI ID list" + " | " + e.getMessage());
		}
		
		return validPOIIds;
	}

}
