/*
 * Feeds a list view with one entry per POI of a single challenge route. The constructor loads the
 * route once through the application and keeps its POIs as an array. Each getView builds an entry
 * with the POI's name, its type, an optional savings value, and an on or off pin icon, depending
 * on whether the POI id is among the found ids. Tapping the info part of an entry opens the POI
 * info dialog, and tapping the map part opens a map dialog for the POI's route.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.util.List;

public class POICollectionPOIsAdapter extends BaseAdapter {
	Logger logger = Logger.getLogger(POICollectionPOIsAdapter.class);
	
	private Activity activity;
	private POIType poiType;
	private int challengeId;
	private POI[] pois;
	private LayoutInflater inflater;
	private ImageCache imageCache;
	/**
	 * When true, a found POI that carries a value shows it as a yearly energy cost saving.
	 */
	private boolean processSavings;
	private FileCache fileCache;
	private POIRoute route;
	

	public POICollectionPOIsAdapter(POIType poiType, int challengeId, int routeId, Activity activity, ImageCache imageCache, FileCache fileCache, boolean processSavings) {
		this.poiType = poiType;
		this.challengeId = challengeId;
		this.activity = activity;
		this.imageCache = imageCache;
		this.fileCache = fileCache;
		this.processSavings = processSavings;
		
		StateHolder.getState();

		route = ((MyApplication)activity.getApplication()).getPOICollectionDataForRoute(poiType, activity.getApplication(), challengeId, routeId, fileCache);
		// Starts empty so that a failed lookup, including a null route whose getPOIs call throws,
		// leaves the list with zero entries.
		pois = new POI[0];
		try {
			pois = route.getPOIs(activity.getApplication()).toArray(new POI[0]);
		} catch (Throwable e) {
			logger.e("failed to build POI list!", e);
		}
		
		inflater = activity.getLayoutInflater();
	}

	public int getCount() {
		return (pois == null) ? 0 : pois.length;
	}

	
	public POI getItem(int position) {
		return (pois == null) ? null : pois[position];
	}

	
	public long getItemId(int position) {
		// Ids are positions in the array that the constructor built.
		return position;
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates its own entry layout rather than using convertView. It also reads the
		// found POI ids again, so the icons and savings follow the current state each time an
		// entry is built.
		final POI poi = pois[position];
		
		// build the POI list entry
		View poiListEntryLayout = inflater.inflate(R.layout.poi_collection_poi_list_entry, null);
		TextView nameView = (TextView) poiListEntryLayout.findViewById(R.id.poiCollectionPoiListEntryName);
		TextView descriptionView = (TextView) poiListEntryLayout.findViewById(R.id.poiCollectionPoiListEntryDescription);
		TextView savingsView = (TextView) poiListEntryLayout.findViewById(R.id.poiCollectionPoiListEntrySavings);
		ImageView iconView = (ImageView) poiListEntryLayout.findViewById(R.id.poiCollectionPoiListEntryIcon);
		nameView.setText(poi.getName());
		descriptionView.setText(poi.getType());
		
		State state = StateHolder.getState();
		
		List<String> foundPOIIDs = Utilities.getFoundPOIIds(poiType, challengeId, state, activity.getApplication(), fileCache);
        
		// show savings value if available
		if (processSavings && (poi.getValue() != null)) {
			// only for found POIs
			if (foundPOIIDs.contains(poi.getId())) {
				savingsView.setVisibility(View.VISIBLE);
				savingsView.setText(activity.getResources().getString(R.string.energyCostSavings)+": "+Utilities.getNoFractionDigitsNumberStr(poi.getValue().floatValue()) + " "+activity.getResources().getString(R.string.eurPerYear));
			} else {
				savingsView.setVisibility(View.GONE);				
			}
		} else {
			savingsView.setVisibility(View.GONE);
		}
		
		// use the route's on/off icon
		if (foundPOIIDs.contains(poi.getId())) {
			// A found POI uses the route's downloaded on icon if there is one, and otherwise the
			// bundled on drawable. The off branch below does the same for POIs not yet found,
			// decoding the file on every call.
			if (route.getPinIconOnFile() != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(route.getPinIconOnFile().getAbsolutePath());
				iconView.setImageBitmap(bitmap);
			} else {
				iconView.setImageResource(R.drawable.coin_star_on);
			}
		} else {
			if (route.getPinIconOffFile() != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(route.getPinIconOffFile().getAbsolutePath());
				iconView.setImageBitmap(bitmap);
			} else {
				iconView.setImageResource(R.drawable.coin_star_off);
			}
		}

		
		// icon click listener - show info dialog with additional information
		View infoPart = poiListEntryLayout.findViewById(R.id.poiCollectionPoiListEntryInfoPart);
		infoPart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.i("poi collection poi list entry info icon was clicked: #"+poi.getNum());
				
				// show info dialog with additional information
				Utilities.showPOICollectionInfoDialog(challengeId, activity, poiType, poi.getId(), imageCache, false);
			}
		});
		
		// map icon click listener - show dialog with zoomed in map
		View mapPart = poiListEntryLayout.findViewById(R.id.poiCollectionPoiListEntryMapPart);
		mapPart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the route stored in the POI, not the adapter's route field. It reads the
				// found ids again at click time, so a POI found after the list was built shows as
				// found on the map.
				POIRoute route = poi.getRoute();
				logger.i("poi collection poi list entry map icon was clicked: #"+poi.getNum());
				
				// get the found POIs for the color coded icons of visited POIs
				State state = StateHolder.getState();
				
				List<String> foundPOIIDs = Utilities.getFoundPOIIds(poiType, challengeId, state, activity.getApplication(), fileCache);
		        
				// show detail map dialog
				Utilities.showPOICollectionMapDialog(challengeId, poiType, activity, poi.getName(), route.getId(), route.getGeoJsonResId(), route.getGeoJsonFile(), route.getPOIsGeoJsonResId(), route.getPOIsGeoJsonFile(), foundPOIIDs, route.displayRoute(), poi.getNum(), true, 0, 0, route.getPinIconOffFile(), route.getPinIconOnFile(), imageCache, fileCache);
			}
		});
				
		
		return poiListEntryLayout;
	}

}
