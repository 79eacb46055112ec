/*
 * Shows the friendship-race rankings list and a details dialog for a tapped friend. onCreate
 * inflates the layout, registers this activity with the application, and creates the Controller
 * and ImageCache used later. Rankings live in the shared State from StateHolder, and onPause
 * clears them. onResume then either starts an asynchronous fetch behind a progress indicator when
 * they are null, or fills the info block and builds the list when they are present. A tap on a row
 * with status 1 opens a dialog of stats, trophies and goals, plus a compose-message button where
 * the region allows messaging.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.welsalia.fahrradwettbewerb.library.backend.FriendshipRaceDataEntry;
import com.welsalia.fahrradwettbewerb.library.backend.Goal;
import com.welsalia.fahrradwettbewerb.library.backend.TrophyData;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.net.MalformedURLException;
import java.net.URL;

public class RankingsActivity extends BaseActivity {

	private static final Logger logger = Logger.getLogger(RankingsActivity.class);
	
	private LayoutInflater inflater;
	/**
	 * Created in onCreate; it starts the rankings fetch and is handed to every list adapter.
	 */
	private Controller controller;
	/**
	 * Created and initialised once in onCreate, and used by the details dialog to load trophy and
	 * goal icons.
	 */
	private ImageCache imageCache;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.i("creating activity");

		((MyApplication)getApplication()).setRankingsActivity(this);
		
		this.controller = new Controller(getApplication());
		
		// called to render view (all entries in xml layout are inflated and thereby initialized)
		inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.rankings, null);
		this.setBackground(view);
		setContentView (view);	
					
        ImageView logoImage = (ImageView)findViewById(R.id.logoImage);
        // The logo view may be absent from the layout, so it is only set when found.
        if (logoImage!=null) {
        	logoImage.setBackgroundResource(((MyApplication)getApplication()).getLogoResourceId());
        }
        
        // False keeps the no-rankings text hidden, since nothing has been loaded at creation.
        initializeInfoText(StateHolder.getState(), /* withRankingsInfo */ false);
        
        this.imageCache = new ImageCache(this);
        imageCache.init();
        
        createDrawerMenu(StateHolder.getState());
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		logger.i("pausing activity");
		// Clearing the rankings makes the next onResume fetch them again instead of showing the
		// old list.
		StateHolder.getState().friendshipRaceRankings = null;
	}
	
	
	@Override
	public void onResume()  {
		super.onResume();
		logger.i("resuming activity");
		
		State state = StateHolder.getState();
		
		// Null means nothing has been fetched since the last pause; non-null rankings are shown
		// without a new fetch.
		if (state.friendshipRaceRankings==null) {
			resetAndFetchRankings();
		}
		else {
			initializeInfoText(state, /* withRankingsInfo */ true);
			buildRankingsLists();
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.i("destroying activity");
	}
	
	
	/**
	 * Shows the progress indicator and hides the info block and list before starting the fetch.
	 * The list is INVISIBLE rather than GONE, so it keeps its space. This method only starts the
	 * fetch and builds no list itself.
	 */
	public void resetAndFetchRankings() {
		logger.i("fetching rankings");
		findViewById(R.id.rankingsProgressIndicator).setVisibility(View.VISIBLE);
		findViewById(R.id.friendshipRaceInfoBlock).setVisibility(View.GONE);
		findViewById(R.id.friendshipRaceRankingsListContainer).setVisibility(View.INVISIBLE);

		this.controller.getRankingsAsynchronously();
	}
	
	
	/**
	 * Resets the no-rankings text to hidden, then shows it only when withRankingsInfo is true and
	 * the rankings are null or empty. For example, an empty array with true shows it, while the
	 * same array with false does not. The more-info button is shown only for a non-null, non-empty
	 * URL from the application, and the invite button is always made visible.
	 */
	public void initializeInfoText(State state, boolean withRankingsInfo) {
        findViewById(R.id.noRankingsAvailableInfoText).setVisibility(View.INVISIBLE);
		findViewById(R.id.friendshipRaceInfoBlock).setVisibility(View.VISIBLE);
		if (((MyApplication)getApplication()).getFriendshipRaceMoreInfoPageUrl()!=null && ((MyApplication)getApplication()).getFriendshipRaceMoreInfoPageUrl().length()>0) {
        	findViewById(R.id.friendshipRaceMoreInfoButton).setVisibility(View.VISIBLE);
		} else {
        	findViewById(R.id.friendshipRaceMoreInfoButton).setVisibility(View.GONE);			
		}

		Button inviteFriendsButton = ((Button)findViewById(R.id.inviteFriendsButton));
        
        if ((state.friendshipRaceRankings==null || state.friendshipRaceRankings.length<=0) && withRankingsInfo) {
        	findViewById(R.id.noRankingsAvailableInfoText).setVisibility(View.VISIBLE);
        }
        
        inviteFriendsButton.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Reads the rankings from State and sets a new adapter on each call, replacing any earlier
	 * one; onResume calls it only when the rankings are non-null.
	 */
	public void buildRankingsLists() {
        State state = StateHolder.getState();

        ListView rankingsList = ((ListView)findViewById(R.id.friendshipRaceRankingsList));
        logger.i("showing friendship race rankings list");
		rankingsList.setAdapter(new FriendshipRaceRankingsAdapter(this, controller, state.friendshipRaceRankings));
        rankingsList.setVisibility(View.VISIBLE);
        
        // define onclick listener
    	rankingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	    	// The item comes from the adapter, so the cast relies on it holding
    	    	// FriendshipRaceDataEntry objects.
    	    	FriendshipRaceDataEntry entry = (FriendshipRaceDataEntry)parent.getItemAtPosition(position);
    	    	logger.i("friend ranking was clicked: " + entry.getName());
    	    	// Only status 1 opens the dialog; taps on rows with any other status are just
    	    	// logged.
    	    	if (entry.getStatus()== 1) {
    	    		showFriendDetailsDialog(entry, position);
    	    	}
    	    }
    	});        

	}
	
	
	/**
	 * Inflates a fresh view on each call and fills the fixed stats, then the trophy and goal
	 * sections. Each section is shown only when the application enables it for the current region.
	 * It then shows an AlertDialog with OK and, when messaging is enabled, a compose button.
	 */
	private void showFriendDetailsDialog(FriendshipRaceDataEntry entry, int position) {
    	
    	final State state = StateHolder.getState();

		LayoutInflater factory = getLayoutInflater();
    	View view = factory.inflate(R.layout.friend_details_dialog, null);
    	// Kept so the anonymous listener below can start the messages activity and finish this
    	// one.
    	final RankingsActivity thisActivity = this;
    	
    	// set friend details on view
    	TextView nameText = (TextView)view.findViewById(R.id.friendDetailsName);
    	TextView rankText = (TextView)view.findViewById(R.id.friendDetailsRank);
    	TextView kmAndDateText = (TextView)view.findViewById(R.id.friendDetailsKmAndDate);
    	TextView commentText = (TextView)view.findViewById(R.id.friendDetailsText);
    	TextView verticalMetersText = (TextView)view.findViewById(R.id.friendDetailsVerticalMeters);
    	TextView co2Text = (TextView)view.findViewById(R.id.friendDetailsCo2);
    	TextView caloriesText = (TextView)view.findViewById(R.id.friendDetailsCalories);
    	TextView savingsText = (TextView)view.findViewById(R.id.friendDetailsErsparnis);
    	
    	nameText.setText(entry.getName());
    	// The entry's rank, as its row shows it (pending entries in the list have none).
    	rankText.setText(String.format("%s: %d. %s", getResources().getString(R.string.ranking), entry.getRank(), getResources().getString(R.string.rank)));
    	kmAndDateText.setText(Utilities.getStandardNumberStr(entry.getKm()) + " km (" + getResources().getString(R.string.until) + " " + entry.getEintraege_bis()+")");
    	// trim() needs a non-null comment string; a comment of only whitespace hides the view.
    	if (entry.getText_vorsprung_rueckstand().trim().length()>0) {
	    	commentText.setText(entry.getText_vorsprung_rueckstand());
	    	commentText.setVisibility(View.VISIBLE);
    	}
    	else {
    		commentText.setVisibility(View.GONE);
    	}
    	// These values use the no-fraction grouping format, while km above uses the standard
    	// number format.
    	verticalMetersText.setText(Utilities.getNoFractionDigitsNumberStrWithGrouping(entry.getHoehenmeter()) + " " + getResources().getString(R.string.verticalMeters));
    	co2Text.setText(Utilities.getNoFractionDigitsNumberStrWithGrouping(entry.getCo2()) + " " + getResources().getString(R.string.kgCo2));
    	caloriesText.setText(Utilities.getNoFractionDigitsNumberStrWithGrouping(entry.getKcal()) + " " + getResources().getString(R.string.kcal));
    	savingsText.setText(getResources().getString(R.string.savings) + ": " + Utilities.getNoFractionDigitsNumberStrWithGrouping(entry.getErsparnis()) + " " + getResources().getString(R.string.eur));

    	// trophies
    	if (((MyApplication)getApplication()).trophiesEnabled(StateHolder.getState().region)) {
	    	LinearLayout trophiesLayout = (LinearLayout)view.findViewById(R.id.friendDetailsTrophies);
	    	trophiesLayout.removeAllViews();
			// For each trophy id, the matching TrophyData is found by case-insensitive id in
			// state.trophySet. An icon is added only on a match whose URL parses, so unknown ids
			// or a null trophy set add no icon.
			for (String trophyId : entry.getTrophies()) {
	        	ImageView trophyIcon = new ImageView(this);
	        	trophyIcon.setVisibility(View.VISIBLE);
	        	// setPadding takes raw pixels, so this padding is not scaled for screen density.
	        	int trophyImagePaddingPx = 5;
	        	trophyIcon.setPadding(trophyImagePaddingPx, trophyImagePaddingPx, trophyImagePaddingPx, trophyImagePaddingPx);

	        	// set default hourglass image
	        	trophyIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.hourglass, null));

	        	// fetch trophy data by id
	        	if (state.trophySet!=null) {
		        	for (TrophyData trophy : state.trophySet) {
		        		if (trophy.getId().equalsIgnoreCase(trophyId)) {
		            		// set image based on URL
		        			try {
		        				// Trophies pass 0 for width and height, while goals below pass
		        				// dimension resources.
		        				imageCache.getImageFromUrlOrStorageAndUpdateImageView(
			                			new URL(trophy.getIcon()),
			                			"png",
			            				trophyIcon,
			            				0,
			            				0);
		        				trophiesLayout.addView(trophyIcon);
		        			} catch (MalformedURLException ex) {
		        				logger.e("failed to load trophy icon from url: " + trophy.getIcon(), ex);
		        			}
		        			// Stops at the first match, so each trophy id in the entry adds at
		        			// most one icon.
		        			break;
		        		}
		        	}
	        	}
	        	else {
	        		logger.e("trophy data is missing!");
	        	}
			}
			// Visibility follows the number of trophy ids in the entry, not how many icons were
			// added above.
			if (entry.getTrophies().length==0) {
				view.findViewById(R.id.friendDetailsTrophiesContainer).setVisibility(View.GONE);
			}
			else {
				view.findViewById(R.id.friendDetailsTrophiesContainer).setVisibility(View.VISIBLE);
			}
    	}
    	else {
    		view.findViewById(R.id.friendDetailsTrophiesContainer).setVisibility(View.GONE);
    	}

    	// goals
    	if (((MyApplication)getApplication()).goalsOfFriendsEnabled(StateHolder.getState().region)) {
	    	// show goals
	    	ViewGroup goalsLayout = (ViewGroup)view.findViewById(R.id.friendDetailsGoals);
	    	// getGoals may return null; null and empty both hide the goals container below.
	    	if (entry.getGoals()!=null) {
	    		for (Goal goal : entry.getGoals()) {
	    	    	View goalEntryView = factory.inflate(R.layout.friend_details_goals_list_entry, null);
	    	    	// A goal without an icon still gets a row with its text.
	    	    	if (goal.getIcon() != null) {
		    	        ImageView goalImage = (ImageView) goalEntryView.findViewById(R.id.friendDetailsGoalImage);
		            	try {
		            		// set new image from URL
			            	imageCache.getImageFromUrlOrStorageAndUpdateImageView(
				                	new URL(goal.getIcon()),
				                	"png",
				                	goalImage,
				                	(int)getResources().getDimension(R.dimen.friendDetailsGoalImageWidth),
				                	(int)getResources().getDimension(R.dimen.friendDetailsGoalImageHeight));
		            	} catch (MalformedURLException ex) {
		            		logger.e("malformed URL? " + goal.getIcon(), ex);
		            	}
	    	    	}
	    	    	TextView goalText = ((TextView)goalEntryView.findViewById(R.id.friendDetailsGoalText));
	    	    	goalText.setText(goal.getText_Freunde());
	    	    	goalsLayout.addView(goalEntryView);
	    		}
	    	}
	    	if (entry.getGoals()!=null && entry.getGoals().length!=0) {
	    		view.findViewById(R.id.friendDetailsGoalsContainer).setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		view.findViewById(R.id.friendDetailsGoalsContainer).setVisibility(View.GONE);
	    	}
    	}
    	else {
    		view.findViewById(R.id.friendDetailsGoalsContainer).setVisibility(View.GONE);
    	}

		// show alert
    	ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
		AlertDialog dialog = new AlertDialog.Builder(ctw)
		    .setTitle(getResources().getString(R.string.friendDetailsHeadline))
		    .setView(view)
		    .create();

		// Buttons are set on the already created dialog; setButton has to come before show() to
		// take effect.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
	
		if (((MyApplication)getApplication()).messagingEnabled(StateHolder.getState().region)) {
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.composeMessage),
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	dialog.dismiss();
				    	Intent openMsgActivityIntent = new Intent(thisActivity, MessagesActivity.class);
				    	// These extras carry the compose flag and the friend's S_Person to
				    	// MessagesActivity; the keys must match the ones it reads.
				    	openMsgActivityIntent.putExtra("triggerComposeMessageToFriend", true);
				    	openMsgActivityIntent.putExtra("S_Person", entry.getS_Person());
				    	thisActivity.startActivity(openMsgActivityIntent);
				    	// finish() removes this activity, so going back from messages does not
				    	// return to the rankings.
				    	thisActivity.finish();
				    }
				});
		}
		
		dialog.show();	

	}

	
	/*
	 * Callback methods below.
	 */

	public void friendshipRaceInviteFriendButtonClicked(View view) {
		// Opens friend search and finishes this activity, so the rankings are not left on the back
		// stack.
		Intent openFriendSearchIntent = new Intent(this, FriendSearchActivity.class);
		this.startActivity(openFriendSearchIntent);
        this.finish();
	}

	
	public void friendshipRaceMoreInfoButtonClicked(View view) {
		// Any Throwable from the web-view helper is caught and logged with the URL instead of
		// propagating.
		try {
			Utilities.showWebviewDialog(this, ((MyApplication)getApplication()).getFriendshipRaceMoreInfoPageUrl(), getResources().getString(R.string.info), false);
		} catch (Throwable t) {
			logger.e("Failed to parse friendshipRaceMoreInfoPageUrl: " + ((MyApplication)getApplication()).getFriendshipRaceMoreInfoPageUrl(), t);
		}
	}
	
}
