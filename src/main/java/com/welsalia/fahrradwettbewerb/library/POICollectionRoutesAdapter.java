/*
 * Feeds a list view with one row per route of a POI challenge, built from the route list the
 * application object returns for the given type and challenge id. The constructor loads that list
 * once into an array; if loading fails, it logs the error, reports it to the server and rethrows,
 * so the adapter is never created. getView fills each row with the route name and distance and
 * wires two click areas. The info area opens the POI list dialog, and the map area opens the
 * collection map dialog, passing on the type, challenge id and caches captured at construction.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

public class POICollectionRoutesAdapter extends BaseAdapter {

	Logger logger = Logger.getLogger(POICollectionRoutesAdapter.class);

	private LayoutInflater inflater;
	private Activity activity;
	private POIType poiType;
	private int challengeId;
	/**
	 * Which routes appear, and in what order, is fixed when the adapter is built; positions index
	 * straight into this array.
	 */
	private POIRoute [] poiRoutes;
	private ImageCache imageCache;
	private FileCache fileCache;
	
	public POICollectionRoutesAdapter(POIType poiType, int challengeId,Activity activity, ImageCache imageCache, FileCache fileCache) {
		this.poiType = poiType;
		this.challengeId = challengeId;
		this.activity = activity;
		this.imageCache = imageCache;
		this.fileCache = fileCache;
		
		try {
			// toArray with an empty typed array returns a new POIRoute array of the right size.
			this.poiRoutes = ((MyApplication)activity.getApplication()).getAllPOICollectionData(poiType,challengeId,activity.getApplication(),fileCache).toArray(new POIRoute[]{});
		} catch (Throwable e) {
			logger.e("failed to build POI route list!", e);
			Utilities.sendLogMsgToServer(StateHolder.getState().username + " | failed to build POI route list! | " + e.getMessage());
			// Rethrowing makes construction fail with the original exception after it has been
			// logged and reported.
			throw e;
		}
		
		inflater = activity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		// An unset array shows as an empty list rather than failing.
		return poiRoutes == null ? 0 : poiRoutes.length;
	}

	@Override
	public POIRoute getItem(int pos) {
		return poiRoutes == null ? null : poiRoutes[pos];
	}

	@Override
	public long getItemId(int pos) {
		// The position serves as the id, which holds steady because the array never changes after
		// construction.
		return pos;
	}

	@Override
	public View getView(int position, View reusedView, ViewGroup parent_list_view) {
		
		// Unlike getCount and getItem, this indexes the array with no null check on the array
		// itself.
		final POIRoute poiRoute = poiRoutes[position];
		
		// A null entry fails at once, with the entry count and position in the message to locate
		// the bad slot.
		if (poiRoute == null) {
			throw new RuntimeException("poiRoute[position] is null! poiRoutes has " + poiRoutes.length + " entries, position value is: " + position);
		}
		
		// Each call inflates a new row; reusedView is not consulted.
		View rowView = inflater.inflate(R.layout.poi_collection_route_list_entry, null);
		TextView itemNameView = (TextView) rowView.findViewById(R.id.poiCollectionRoutesListEntryName);
		TextView itemDistanceView = (TextView) rowView.findViewById(R.id.poiCollectionRoutesListEntryDistance);
		
		itemNameView.setText(poiRoute.getName());
		itemDistanceView.setText(Utilities.getNoFractionDigitsNumberStr(poiRoute.getDistance()) + " " + (this.activity.getResources().getString(R.string.km)));
		// An exact distance of zero hides the distance text, so such a route shows only its name.
		if (poiRoute.getDistance()==0) {
			itemDistanceView.setVisibility(View.GONE);
		}

		State state = StateHolder.getState();
		
		View infoLinkView = rowView.findViewById(R.id.poiCollectionRoutesListEntryInfoPart);
		
		infoLinkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.i("poi collection route list entry info icon was clicked: #" + poiRoute.getName());
				// Each listener captures its own final poiRoute, so a click always acts on the
				// route of the row it belongs to.
				Utilities.showPOIListDialog(challengeId,activity, poiRoute, poiType, imageCache, fileCache);
			}
		});
		
		View mapLinkView = rowView.findViewById(R.id.poiCollectionRoutesListEntryMapPart);
		
		mapLinkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.i("poi collection route list entry map icon was clicked: #" + poiRoute.getName());
				
				// Found POI ids are looked up when the map is clicked, not when the list is built,
				// so POIs found since then are included.
				Utilities.showPOICollectionMapDialog(challengeId, poiType, activity, poiRoute.getName(), poiRoute.getId(), poiRoute.getGeoJsonResId(), poiRoute.getGeoJsonFile(), poiRoute.getPOIsGeoJsonResId(), poiRoute.getPOIsGeoJsonFile(), Utilities.getFoundPOIIds(poiType, challengeId, StateHolder.getState(), activity.getApplication(), fileCache), poiRoute.displayRoute(), 0, true, 0, 0, poiRoute.getPinIconOffFile(), poiRoute.getPinIconOnFile(), imageCache, fileCache);
			}
		});
		
		return rowView;
	}
	
}
