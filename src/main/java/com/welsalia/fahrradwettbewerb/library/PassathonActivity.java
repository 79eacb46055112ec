/*
 * One POI challenge screen built on POIChallengeActivity. After the superclass's onCreate, it sets
 * the headline to the challenge name for the inherited poiType, sets an HTML subheadline and wires
 * a website button that opens a browser. Search feedback is passed unchanged to the superclass,
 * and getFeedbackReceiver returns this activity so searches report here.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.util.Logger;

public class PassathonActivity extends POIChallengeActivity implements
		POISearchFeedbackReceiverActivity {

	private static final Logger logger = Logger
			.getLogger(PassathonActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Runs first; the inherited layout and poiType are read only after it.
		super.onCreate(savedInstanceState);

		((TextView) layout.findViewById(R.id.poiCollectionHeadline))
				.setText(((MyApplication) getApplication())
						.getPOIChallengeNameForType(poiType));

		((TextView) layout.findViewById(R.id.poiCollectionSubHeadline))
				.setText(Html.fromHtml("Eine Kooperation von <b>Beispielverein</b> und"));

		Button websiteButton = ((Button) layout
				.findViewById(R.id.poiCollectionWebsiteLinkButton));

		websiteButton.setText("challenge-site.example");

		websiteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_VIEW with an https Uri lets the system choose the app that opens the
				// page.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://challenge-site.example"));
				startActivity(browserIntent);
			}
		});

	}

	@Override
	public void rebuildPOISearchFeedbackUi(boolean isGpsFix,
			GpsReception gpsReception, boolean updateAfterSearchFinished,
			boolean newPOIFound) {
		super.rebuildPOISearchFeedbackUi(isGpsFix, gpsReception,
				updateAfterSearchFinished, newPOIFound);
	}

	@Override
	protected POISearchFeedbackReceiverActivity getFeedbackReceiver() {
		return this;
	}

}
