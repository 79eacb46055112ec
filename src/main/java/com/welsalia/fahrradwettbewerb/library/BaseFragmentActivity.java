/*
 * Mirrors BaseActivity: the same action-bar window request, lifecycle forwarding to Utilities and
 * state-driven quick actions. It differs in four ways. The drawer is built with true as the flag,
 * and the enter-km action does nothing when already on MyAccountActivity. Back keeps its default
 * behaviour only for the timeline and team screens. Utilities.pauseActivity is always told false.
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
import androidx.drawerlayout.widget.DrawerLayout;

import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

public class BaseFragmentActivity extends MotherOfAllActivities {

	private static final Logger logger = Logger.getLogger(BaseFragmentActivity.class);
	
	/**
	 * Stays null unless createDrawerMenu ran, so the drawer callbacks below check it before use.
	 */
	private ActionBarDrawerToggle drawerToggle;

	
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	
  	// Must come before any content view is set, and subclass code only sets one after this
  	// onCreate returns.
  	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
  	
  	Utilities.createActivity(this);
  	Ghettoblaster.initialize(this);
  }

	
	protected void setBackground(View parentView) {
		MyApplication app = (MyApplication)getApplication();
		parentView.setBackgroundResource(app.getDefaultBackgroundResourceId());
	}
  
  
	protected void createDrawerMenu(State state) {
		// true here, where BaseActivity passes false for the same call.
		drawerToggle = Utilities.createDrawerMenu(this, state, true);
	}
	
	
	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
  	MenuInflater menuInflater = getMenuInflater();
  	menuInflater.inflate(R.menu.actionbar, menu);
  	
  	// hide "record" button for regions without GPS tracking
  	MyApplication app = (MyApplication)getApplication();
  	// The record button is hidden unless the application enables GPS tracking for the region in
  	// the shared state.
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
			// Comparing Class objects with == matches only RecordActivity itself, not its
			// subclasses. The shown-view check reads the static field that the record screen last
			// set.
			if ((this.getClass() == RecordActivity.class) && 
							((RecordActivity.currentlyShownView == ShownView.GPS_TRACKING)
							 || (RecordActivity.currentlyShownView == ShownView.BIKE_SELECTION)
							 || (RecordActivity.currentlyShownView == ShownView.MANUAL_INPUT))) {
				// we are already in record(detail)view and tracking is running, bike selection or manual input is shown => do nothing & abort 
				return true;
			}
			final State state = StateHolder.getState(); 
			// The record screen receives no extras, so this shared-state string is what asks it to
			// start tracking when it resumes.
			state.actionToPerformWhenResumingRecordActivity = "startTracking";
			Intent recordIntent= new Intent(BaseFragmentActivity.this, RecordActivity.class);
			startActivity(recordIntent);
			finish();
			return true;
		}
		else if (id == R.id.quickActionEnterKmButton) {
			// On MyAccountActivity itself the click is consumed with no effect. Elsewhere the
			// dialog request is left in actionToPerformOnOverviewPage for the account screen to
			// pick up.
			if (!this.getClass().equals(MyAccountActivity.class)) {
				final State state = StateHolder.getState(); 
				state.actionToPerformOnOverviewPage = "showQuickEntryDialog";
				Intent intent= new Intent(BaseFragmentActivity.this, MyAccountActivity.class);
				startActivity(intent);
				finish();
			}
			return true;
		}

  	// open menu drawer
  	DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
  	// Any other item, the home button included, opens the drawer when it is closed and closes it
  	// when it is open.
  	if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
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
		// for some activities, the default behaviour should be used
		if (   (this instanceof TimelineActivity)
			  || (this instanceof TeamRaceRankingActivity)
				|| (this instanceof TeamMembersActivity)) {
			super.onBackPressed();
			return;
		}
		
		// Other screens are closed and replaced by the timeline rather than returning to whatever
		// was underneath.
		finish();
		Intent intent = new Intent(this, TimelineActivity.class);
		startActivity(intent);
	}
	
	
	 @Override
	 public void onResume() {
	 	super.onResume();
	 	Utilities.resumeActivity(this);
	 }


	 @Override
	 public void onPause() {
	 	super.onPause();
	 	logger.i("pausing activity: " + getClass().getName());
	 	// Always false here, whereas BaseActivity passes true for its login, web view and
	 	// push-notification info screens.
	 	Utilities.pauseActivity(this, false);
	 }

	 @Override
	 public void onDestroy() {
	 	super.onDestroy();
	 	Utilities.destroyActivity();
	 }	
	 
}
