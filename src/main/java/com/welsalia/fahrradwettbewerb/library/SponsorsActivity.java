package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.backend.SponsorsDataEntry;
import com.welsalia.fahrradwettbewerb.library.backend.SponsorsResponse;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * activity showing the sponsor's logos and links.
 *
 */
public class SponsorsActivity extends BaseActivity {

	private static final Logger logger = Logger.getLogger(SponsorsActivity.class);


	private Controller controller;
	private LayoutInflater inflater;
	private ImageCache imageCache;
	
	// used to show update progress
	private ProgressBar progressIcon;
	

	/**
	 * called automatically on activity creation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		logger.i("creating activity");
		
		// publish handle to this activity in MyApplication
		((MyApplication)this.getApplication()).setSponsorsActivity(this);

		this.controller = new Controller(this.getApplication());
		
		this.imageCache = new ImageCache(this);
		this.imageCache.init(); // make sure the image cache directory exists

		State currentState = StateHolder.getState();
		
		// decide whether to show the "not logged in" view or the "logged in" sponsors view
		boolean loggedIn = false;
		// A cookie that is blank or only whitespace counts as logged out, the same as null.
		if (currentState.loginCookieValue != null && currentState.loginCookieValue.trim().length() > 0) {
			loggedIn = true;
		}
		 
		
		inflater = getLayoutInflater();
		
		// inflate the layout
		View sponsorsView;
		if (loggedIn) {
			// Only the logged-in layout gets the drawer menu further down.
			sponsorsView = inflater.inflate(R.layout.sponsors_logged_in, null);
		} else {
			sponsorsView = inflater.inflate(R.layout.sponsors_not_logged_in, null);
		}

		// This is looked up on the inflated view, so it must exist in both layouts. queryApi and
		// refreshSponsorsInfo use it without a null check.
		this.progressIcon = (ProgressBar) sponsorsView.findViewById(R.id.sponsorsUpdateProgressIcon);

		this.setBackground(sponsorsView);
		this.setContentView(sponsorsView);

		// show custom program logo at top of page (when defined)
		ImageView imageView = (ImageView) this.findViewById(R.id.logoImage);
		// Not every layout defines logoImage, so a missing view is skipped.
		if (null != imageView ) {
			imageView.setBackgroundResource(((MyApplication)this.getApplication()).getLogoResourceId());
		}
		
		// initialize top level drawer menu when the user is logged in:
		if (loggedIn) {
			this.createDrawerMenu(currentState);
		}
	}

	
	
	/**
	 * called automatically on activity resume (this also happens after creation)
	 */
	@Override
	public void onResume() {

		super.onResume();
		logger.i("resuming activity");
		
		// Sponsors are fetched again on every resume, including the first one after onCreate.
		this.queryApi();
	}
	
	
	
	/**
	 * called automatically on activity destruction
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		logger.i("destroying activity");
	}


	
	/**
	 * Called with the API response. It clears and rebuilds the whole list, so repeated calls
	 * replace entries rather than append them, and it hides the progress icon at the end.
	 */
	public void refreshSponsorsInfo(SponsorsResponse data) {

			
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		
		// the list container:
		ViewGroup sponsorsListContainer = (ViewGroup)findViewById(R.id.sponsorsListContainer);
		sponsorsListContainer.removeAllViews();
		

		for (final SponsorsDataEntry item: data.getData()) {
			
			// inflate the view that represents a sponsor
			View sponsorsView = inflater.inflate(R.layout.sponsors_list_entry, null);

			
			try {
				// download and show the image asynchronously
				ImageView imageView = (ImageView) sponsorsView.findViewById(R.id.sponsorImage);
				// A malformed image URL throws before the click handler is set. That sponsor then
				// has no image and no clickable logo, but its label is still built below.
				imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(item.getImg()), "png", imageView, (int)this.getResources().getDimension(R.dimen.sponsorImageWidth), (int)this.getResources().getDimension(R.dimen.sponsorImageHeight));
				// make the logo clickable
				if (null != item.getUrl() && item.getUrl().trim().length() > 0) {
						// The logo opens the sponsor page in the external browser, while the label
						// opens the same URL in an in-app webview dialog.
						imageView.setClickable(true);
						final Activity thisActivity = this;
						imageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Utilities.showWebpageInBrowserApp(thisActivity, item.getUrl());	
							}
						});
				}
			} catch (MalformedURLException e) {
				logger.e("malformed URL? " + item.getImg(), e);
			}
			
			
			TextView label = (TextView)sponsorsView.findViewById(R.id.sponsorLabel);
			// if an empty name value is returned by the API, then simply hide the label textfield
			if (null != item.getName() && item.getName().trim().length() > 0) {
				label.setText(item.getName());
				label.setVisibility(View.VISIBLE);
			} else {
				label.setVisibility(View.GONE);
			}
			
			// make the label open an overlay dialog to the page
			if (null != item.getUrl() && item.getUrl().trim().length() > 0) {
					label.setClickable(true);
					final Activity thisActivity = this;
					label.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Utilities.showWebviewDialog(thisActivity, item.getUrl(), null, false);
						}
					});
			}
			
			
			sponsorsListContainer.addView(sponsorsView);
		}
		
		// hide update progress icon
		progressIcon.setVisibility(View.INVISIBLE);
	}


	
	private void queryApi() {
		// show update progress
		this.progressIcon.setVisibility(View.VISIBLE);
		
		// The progress icon shown above is hidden again only by refreshSponsorsInfo.
		controller.getSponsorsAsynchronously();
	}
}
