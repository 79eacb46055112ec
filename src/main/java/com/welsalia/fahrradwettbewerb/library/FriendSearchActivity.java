/*
 * Shows a friend search form with first name, last name and email fields. A click hides the
 * keyboard and, when any trimmed field has text, calls startFriendSearch. That method replaces the
 * results area with a progress indicator and asks the Controller to search asynchronously.
 * buildFriendSearchList takes a result array, hides the indicator, shows either the list or a
 * no-results text, and installs a FriendSearchListAdapter over that same array. onCreate also
 * hands this activity to the application object and builds the drawer menu from the StateHolder
 * state.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.welsalia.fahrradwettbewerb.library.backend.FriendSearchResultDataEntry;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

public class FriendSearchActivity extends BaseActivity {

	private static final Logger logger = Logger.getLogger(FriendSearchActivity.class); 
	
	private Controller controller;
	private LayoutInflater inflater;
	
	// state holders
	private FriendSearchResultDataEntry[] lastFriendSearchResultList;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.i("creating activity");
		
		((MyApplication) getApplication()).setFriendSearchActivity(this);
		
		controller = new Controller(getApplication());

		inflater = getLayoutInflater();
		// Inflated without a parent so the background can be applied to the root view before it
		// becomes the content view.
		View view = inflater.inflate(R.layout.friend_search, null);
		setBackground(view);
		setContentView(view);
		createDrawerMenu(StateHolder.getState());

		// set up search fields and button
		final EditText searchFieldFirstName = (EditText) findViewById(R.id.friendSearchFieldFirstName);
		final EditText searchFieldLastName = (EditText) findViewById(R.id.friendSearchFieldLastName);
		final EditText searchFieldEmail = (EditText) findViewById(R.id.friendSearchFieldEmail);
		// All three fields use the application's background colour as their text colour.
		searchFieldFirstName.setTextColor(((MyApplication)getApplication()).getBackgroundColor()); // color
		searchFieldLastName.setTextColor(((MyApplication)getApplication()).getBackgroundColor()); // color
		searchFieldEmail.setTextColor(((MyApplication)getApplication()).getBackgroundColor()); // color
		
		// Kept so the anonymous click listener can ask this activity for its currently focused
		// view.
		final Activity thisActivity = this; 
		Button btn = (Button) findViewById(R.id.startFriendSearchBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logger.i("friend search button was clicked");
				
				// hide/dismiss the keyboard if any
				View soFarFocusedView = thisActivity.getCurrentFocus();
				// When no view has focus there is no window token to pass, so the keyboard step is
				// skipped.
				if(soFarFocusedView != null) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(soFarFocusedView.getWindowToken(), 0);
				}

				final String firstName = searchFieldFirstName.getText().toString().trim();
				final String lastName = searchFieldLastName.getText().toString().trim();
				final String email = searchFieldEmail.getText().toString().trim();
				// A click with all three fields blank or whitespace only, such as "  ", does
				// nothing: no progress indicator and no request.
				if (firstName.length() > 0 || lastName.length() > 0 || email.length() > 0) {
					logger.i("searching ...");
					
					startFriendSearch(firstName, lastName, email);
				}
			}
		});
		
	}

	@Override
	public void onPause() {
		super.onPause();

		logger.i("pausing activity");
	}

	@Override
	public void onResume() {
		super.onResume();

		logger.i("resuming activity");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    
		logger.i("destroying activity");
	}
	
	/**
	 * The list goes INVISIBLE, keeping its space, while the no-results text goes GONE; only
	 * buildFriendSearchList hides the progress indicator again.
	 */
	public void startFriendSearch(String firstName, String lastName, String email) {
		findViewById(R.id.friendSearchProgressIndicator).setVisibility(View.VISIBLE);
		findViewById(R.id.friendSearchListContainer).setVisibility(View.INVISIBLE);
		findViewById(R.id.noFriendsFoundInfoText).setVisibility(View.GONE);
		
		controller.findFriendsAsynchronously(firstName, lastName, email);

	}
	


	public void buildFriendSearchList(
			FriendSearchResultDataEntry[] friendSearchResultDataEntries) {

		this.lastFriendSearchResultList = friendSearchResultDataEntries;
		
		findViewById(R.id.friendSearchProgressIndicator).setVisibility(View.GONE);
		// Needs a non-null array; an empty one, length 0, hides the list container and shows the
		// no-friends-found text instead.
		if(friendSearchResultDataEntries.length > 0) {
			findViewById(R.id.friendSearchListContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.noFriendsFoundInfoText).setVisibility(View.GONE);
		} else {
			findViewById(R.id.friendSearchListContainer).setVisibility(View.GONE);
			findViewById(R.id.noFriendsFoundInfoText).setVisibility(View.VISIBLE);
		}
		
		ListView friendSearchList = (ListView) findViewById(R.id.friendSearchList);
		logger.i("showing friend search result list");
		// Each call installs a fresh adapter over the new array, replacing whatever rows were
		// shown before.
		friendSearchList.setAdapter(new FriendSearchListAdapter(
				this, controller, friendSearchResultDataEntries));
		friendSearchList.setVisibility(View.VISIBLE);
		
	}
	
}
