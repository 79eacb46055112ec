/*
 * Shows the content of a push notification, read from intent string extras with defaults for the
 * headline and button label. onCreate inflates the layout once, and onResume fills it each time
 * the activity comes to the front. The action button handles three action names. A logged-in user
 * goes straight to the target activity; otherwise the target is stored in shared state, the state
 * is persisted and the app's launch activity is started. After handling, the screen always closes;
 * the more-info button opens a web dialog, and cancel just closes.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

public class PushNotificationInfoActivity extends BaseActivity {

	private static final Logger logger = Logger.getLogger(PushNotificationInfoActivity.class);	
	
	private LayoutInflater inflater;
	/**
	 * Root of the inflated layout, kept for view lookups in show().
	 */
	private View layout;
	
	public PushNotificationInfoActivity() {
		logger.i("in activity constructor");				
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.i("creating activity");

		inflater = this.getLayoutInflater();
		layout = inflater.inflate(R.layout.generic_info, null);

		setContentView(layout);
	}

	@Override
	public void onResume() {
		super.onResume();

		logger.i("resuming activity");

		show();
	}
	
	private void show() {
		logger.i("show() was called");
		
		// Falls back to the info string when no headline extra is given.
		String headline = getResources().getString(R.string.info);
		if (getIntent().getStringExtra("headline") != null) {
			headline = getIntent().getStringExtra("headline");
		}

		String text = null;
		if (getIntent().getStringExtra("text") != null) {
			text = getIntent().getStringExtra("text");
		}

		String action = null;
		if (getIntent().getStringExtra("action") != null) {
			action = getIntent().getStringExtra("action");
		}
		
		// Falls back to the OK string when no label extra is given; the signup branch compares
		// against this same string.
		String actionButtonLabel = getResources().getString(R.string.ok);
		if (getIntent().getStringExtra("actionButtonLabel") != null) {
			actionButtonLabel = getIntent().getStringExtra("actionButtonLabel");
		}

		String moreInfoUrl = null;
		if (getIntent().getStringExtra("moreInfoUrl") != null) {
			moreInfoUrl = getIntent().getStringExtra("moreInfoUrl");
		}
		
		String actionUrl = null;
		if (getIntent().getStringExtra("actionUrl") != null) {
			actionUrl = getIntent().getStringExtra("actionUrl");
		}

		((TextView) layout.findViewById(R.id.genericInfoHeadline)).setText(headline);

		((TextView) layout.findViewById(R.id.genericInfoText)).setText(text);

		((ImageView) layout.findViewById(R.id.genericInfoImage)).setVisibility(View.GONE);
				
		// Found through the activity, which works because layout is its content view.
		Button actionButton = (Button) findViewById(R.id.genericInfoActionButton);
		actionButton.setText(actionButtonLabel);
		
		if (action != null) {
			actionButton.setVisibility(View.VISIBLE);

			// Final copies let the anonymous listener capture these values.
			final String finalAction = action;
			final PushNotificationInfoActivity thisActivity = this;
			final String finalActionUrl = actionUrl;
			final String finalActionButtonLabel = actionButtonLabel;

			actionButton
					.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
							
							// action can be "enterKm", "createRzaEntry", "signup"
							
							State state = StateHolder.getState();
							// Only a non-null cookie with non-blank text counts as logged in; a
							// cookie of only spaces counts as logged out.
							boolean userIsLoggedIn = (state.loginCookieValue != null && state.loginCookieValue.trim().length() > 0);
								
							if ("enterKm".equals(finalAction))
							{
								logger.i("setting \"actionToPerformOnOverviewPage\" to \"showQuickEntryDialog\"");
								
								if (userIsLoggedIn) {
									logger.i("jumping to my account activity");

									state.actionToPerformOnOverviewPage = "showQuickEntryDialog";
									
									// Persisted before the next activity starts, so the stored
									// action is saved when it runs.
									Utilities.explicitlyPersistState(thisActivity);
		
									Intent myAccountIntent = new Intent(
											thisActivity,
											MyAccountActivity.class);
		
									startActivity(myAccountIntent);
								} else {
		
									// The activity to open after login is stored as a full class
									// name string.
									state.jumpToActivityAfterLogin = "com.welsalia.fahrradwettbewerb.library.MyAccountActivity";
		
									logger.i("launching main activity and post-login activity will be: "
											+ state.jumpToActivityAfterLogin);
									
									state.actionToPerformOnOverviewPage = "showQuickEntryDialog";

									Utilities.explicitlyPersistState(thisActivity);
									
									// The package's launch intent starts the app's entry activity,
									// which handles login.
									Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
											getPackageName());

									startActivity(launchIntent);
								}
							} else if ("createRzaEntry".equals(finalAction))
							{
								// Logged-in users change no state here; logged-out users store
								// only the jump target, with no overview action.
								if (userIsLoggedIn) {
									logger.i("jumping to rza activity");

									Intent rzaEntryIntent = new Intent(
											thisActivity,
											RzaActivity.class);
		
									startActivity(rzaEntryIntent);
								} else {
		
									state.jumpToActivityAfterLogin = "com.welsalia.fahrradwettbewerb.library.RzaActivity";
		
									logger.i("launching main activity and post-login activity will be: "
											+ state.jumpToActivityAfterLogin);
									
									Utilities.explicitlyPersistState(thisActivity);
									
									Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
											getPackageName());

									startActivity(launchIntent);
								}
							} else if ("signup".equals(finalAction))
							{
								logger.i("setting \"actionToPerformOnOverviewPage\" to \"show_webview\"");

								if (userIsLoggedIn) {
									logger.i("jumping to my account activity");
		
									state.actionToPerformOnOverviewPage = "show_webview";
									state.actionToPerformUrl = finalActionUrl;
									// The label is kept as a message only when it differs from the
									// OK string, ignoring case; the default label or "ok" stores
									// nothing, "Join now" is stored.
									if (!finalActionButtonLabel.equalsIgnoreCase(getResources().getString(R.string.ok))) {
										state.actionToPerformMessage = finalActionButtonLabel;
									}
									
									Utilities.explicitlyPersistState(thisActivity);
		
									Intent myAccountIntent = new Intent(
											thisActivity,
											MyAccountActivity.class);
		
									startActivity(myAccountIntent);
								} else {
		
									state.jumpToActivityAfterLogin = "com.welsalia.fahrradwettbewerb.library.MyAccountActivity";

									logger.i("launching main activity and post-login activity will be: "
											+ state.jumpToActivityAfterLogin);

									state.actionToPerformOnOverviewPage = "show_webview";
									state.actionToPerformUrl = finalActionUrl;
									if (!finalActionButtonLabel.equalsIgnoreCase(getResources().getString(R.string.ok))) {
										state.actionToPerformMessage = finalActionButtonLabel;
									}

									Utilities.explicitlyPersistState(thisActivity);
									
									Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
											getPackageName());
		
									startActivity(launchIntent);
								}
							}

							// Runs for any action value, so an unknown name just closes the
							// screen.
							finish();
					}
			});
		} else
			actionButton.setVisibility(View.GONE);
		
        // Passed to the web dialog to tell it whether the action button is hidden.
        final boolean finalActionIsNull = (action == null);
        
        Button moreInfoButton = (Button) findViewById(R.id.genericInfoMoreInfoButton);
        if (moreInfoUrl != null) {
        	moreInfoButton.setVisibility(View.VISIBLE);
			final PushNotificationInfoActivity thisActivity = this;
	        final String finalMoreInfoUrl = moreInfoUrl;
	
	        moreInfoButton.setOnClickListener(new View.OnClickListener() {
	
	            public void onClick(View v) {
					Utilities.showWebviewDialog(thisActivity,
							finalMoreInfoUrl, PushNotificationInfoActivity.this.getResources()
									.getString(R.string.moreInfo), finalActionIsNull);
	            }
	        });
        } else
        {
        	moreInfoButton.setVisibility(View.GONE);
        }
        
        
        Button cancelButton = (Button) findViewById(R.id.genericInfoCancelButton);

        // Closes without touching shared state.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	
            	PushNotificationInfoActivity.this.finish();
            }
        });
	}
}
