/*
 * Base for the app's plain screens. It requests the action-bar window, hands each lifecycle step
 * to Utilities, and builds an action bar with two quick actions and a drawer toggle. The quick
 * actions pass no intent extras: they write a pending-action string into the shared State from
 * StateHolder, start the target activity and finish this one, so the target has to read that
 * field. Back sends most screens to TimelineActivity instead of the previous one.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

public class BaseActivity extends MotherOfAllActivities {

	private static final Logger logger = Logger.getLogger(BaseActivity.class);
	
	/**
	 * Set only by createDrawerMenu and null on screens that never build a drawer, which is why
	 * onPostCreate and onConfigurationChanged check it first.
	 */
	private ActionBarDrawerToggle drawerToggle;

	
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	
  	// Window features must be requested before a content view is set; subclasses set theirs only
  	// after super.onCreate returns, so this runs in time.
  	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
  	
  	Utilities.createActivity(this);
  	Ghettoblaster.initialize(this);
  }
  
  
  @Override
  public void onResume() {
      super.onResume();
      Utilities.resumeActivity(this);
  }


  @Override
  public void onPause() {
  	super.onPause();
  	// True only for login screens, the web view and the push-notification info screen, subclasses
  	// included; it becomes the second argument of Utilities.pauseActivity.
  	boolean stopServices = 
  			(this instanceof AbstractLoginActivity)
  			|| (this instanceof WebViewActivity) || (this instanceof PushNotificationInfoActivity);
  	logger.i("pausing activity: " + getClass().getName());
  	Utilities.pauseActivity(this, stopServices);
  }


  @Override
  public void onDestroy() {
  	super.onDestroy();
  	Utilities.destroyActivity();
  }
  
  

	protected void setBackground(View parentView) {
		MyApplication app = (MyApplication)getApplication();
		parentView.setBackgroundResource(app.getDefaultBackgroundResourceId());
	}
  
  
	protected void createDrawerMenu(State state) {
		// false selects this class's variant of the shared drawer setup; BaseFragmentActivity
		// passes true to the same call.
		drawerToggle = Utilities.createDrawerMenu(this, state, false);
	}
	
	
	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
  	MenuInflater menuInflater = getMenuInflater();
  	menuInflater.inflate(R.menu.actionbar, menu);
  	
  	// hide "record" button for regions without GPS tracking
  	MyApplication app = (MyApplication)getApplication();
  	// The record quick action stays visible only when the application enables GPS tracking for the
  	// region held in the shared state.
  	State state = StateHolder.getState(); 
  	boolean gpsTrackingForRegion = app.gpsTrackingEnabled(state.region);
  	if (!gpsTrackingForRegion) {
  		menu.findItem(R.id.quickActionRecordButton).setVisible(false);
  	}
  	
    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
  	// handle button activities
		int id = menuItem.getItemId();
		if (id == R.id.quickActionRecordButton) {
			// This is an exact class match, unlike the instanceof tests elsewhere, so a subclass
			// of RecordActivity still navigates. currentlyShownView is static, so it holds
			// whatever record screen last set it.
			if ((this.getClass().equals(RecordActivity.class)) && 
							((RecordActivity.currentlyShownView == ShownView.GPS_TRACKING)
							 || (RecordActivity.currentlyShownView == ShownView.BIKE_SELECTION)
							 || (RecordActivity.currentlyShownView == ShownView.MANUAL_INPUT))) {
				// we are already in record(detail)view and tracking is running, bike selection or manual input is shown => do nothing & abort 
				return true;
			}
			final State state = StateHolder.getState(); 
			// RecordActivity is started without extras; the request to begin tracking reaches it
			// through this string in the shared state.
			state.actionToPerformWhenResumingRecordActivity = "startTracking";
			Intent recordIntent= new Intent(BaseActivity.this, RecordActivity.class);
			startActivity(recordIntent);
			finish();
			return true;
		}
		else if (id == R.id.quickActionEnterKmButton) {
			// On the account screen itself the dialog opens directly. From any other screen the
			// request goes through actionToPerformOnOverviewPage, the same way as the record
			// action.
			if (this.getClass() == MyAccountActivity.class) {
				((MyAccountActivity)this).showQuickEntryDialog();
			}
			else {
				final State state = StateHolder.getState(); 
				state.actionToPerformOnOverviewPage = "showQuickEntryDialog";
				Intent intent= new Intent(BaseActivity.this, MyAccountActivity.class);
				startActivity(intent);
				finish();
			}
			return true;
		}

  	// open menu drawer
  	DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
  	// Every item other than the two quick actions, including the home button, toggles the drawer
  	// found under the id drawer_layout.
  	if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
  		drawerLayout.openDrawer(Gravity.LEFT);
  	} else {
  		drawerLayout.closeDrawer(Gravity.LEFT);
  	}

		return super.onOptionsItemSelected(menuItem);
	}

	
	
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
  	super.onPostCreate(savedInstanceState);
  	// Sync the toggle state after onRestoreInstanceState has occurred.
  	if (drawerToggle != null) {
  		drawerToggle.syncState();
  	}
  }
  
  
	@Override
  public void onConfigurationChanged(Configuration newConfig) {
		logger.i("############# onConfigurationChanged() called");
  	super.onConfigurationChanged(newConfig);
  	// Pass any configuration change to the drawer toggle
  	if (drawerToggle != null) {
  		drawerToggle.onConfigurationChanged(newConfig);
  	}
  }
	   


	@Override
	public void onBackPressed() {
		logger.i("onBackPressed() was called");
		final State state = StateHolder.getState(); 
		// Logged in means a state exists and its login cookie holds non-blank text; a cookie of
		// only spaces counts as logged out.
		boolean userLoggedIn = (state != null) && (state.loginCookieValue != null) && (state.loginCookieValue.trim().length() > 0);
		// for a few activities, the default behaviour should be used
		if ((this instanceof AbstractLoginActivity) 
			|| (this instanceof SponsorsActivity && !userLoggedIn) 
			|| (this instanceof WebViewActivity && !userLoggedIn)
			|| (this instanceof PushNotificationInfoActivity && !userLoggedIn)) {
			super.onBackPressed();
			return;
		}
		
		// All other cases finish this screen and open TimelineActivity, so Back leads to the
		// timeline rather than to the previous screen.
		finish();
		Intent intent = new Intent(this, TimelineActivity.class);
		startActivity(intent);
	}
	

}
