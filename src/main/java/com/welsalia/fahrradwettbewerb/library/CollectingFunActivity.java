/*
 * A POI challenge screen built on the POIChallengeActivity layout. It titles the screen with the
 * challenge name that the application looks up by challengeId, and hides the sub-headline and the
 * website button. It registers itself as the search-feedback receiver and hands each feedback
 * callback unchanged to the superclass.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.util.Logger;

public class CollectingFunActivity extends POIChallengeActivity implements POISearchFeedbackReceiverActivity {

	private static final Logger logger = Logger.getLogger(CollectingFunActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final TextView headlineTextView = (TextView)layout.findViewById(R.id.poiCollectionHeadline);
		// layout and challengeId come from the superclass, whose onCreate has already run at this
		// point.
		headlineTextView.setText(((MyApplication)getApplication()).getPOIChallengeNameForId(challengeId.intValue()));
		
		// hide unneeded views
		((TextView)layout.findViewById(R.id.poiCollectionSubHeadline)).setVisibility(View.GONE);		
		((Button)layout.findViewById(R.id.poiCollectionWebsiteLinkButton)).setVisibility(View.GONE);		
	}


	// callback method
	@Override
	public void rebuildPOISearchFeedbackUi(boolean gpsFix, GpsReception gpsReception, boolean updateAfterSearchFinished, boolean newSearchItemFound) {
		// Adds nothing to the inherited handling; all four flags are passed through unchanged.
		super.rebuildPOISearchFeedbackUi(gpsFix, gpsReception, updateAfterSearchFinished, newSearchItemFound);
	}
	
	
	@Override
	protected POISearchFeedbackReceiverActivity getFeedbackReceiver() {
		// Returning this makes the superclass deliver POI search feedback to this activity.
		return this;
	}

}
