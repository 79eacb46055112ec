package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.backend.GetRaceRankingResponse;
import com.welsalia.fahrradwettbewerb.library.backend.RaceRankingResponseData;
import com.welsalia.fahrradwettbewerb.library.backend.Team;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

/**
 * activity showing a league ranking table for a given race
 *
 */
public class TeamRaceRankingActivity extends BaseFragmentActivity {

	private static final Logger logger = Logger.getLogger(TeamRaceRankingActivity.class);


	// the race whose ranking is shown (passed as intent extra)
    private int raceId;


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
		((MyApplication)this.getApplication()).setTeamRaceRankingActivity(this);

        // get the parameters given to this activity
        Intent intent = getIntent();
        // getExtras() is used without a check, so the intent must carry extras. A missing raceId
        // reads as 0.
        this.raceId = intent.getExtras().getInt("raceId");
        
		this.controller = new Controller(this.getApplication());
		
		// inflate the layout
		inflater = getLayoutInflater();
		View teamRaceRankingView = inflater.inflate(R.layout.team_race_ranking, null);

		this.setBackground(teamRaceRankingView);
		this.setContentView(teamRaceRankingView);
		
		this.imageCache = new ImageCache(this);
		this.imageCache.init(); // make sure the image cache directory exists
		
		// special customization for teamRaceRanking page
		progressIcon = (ProgressBar) this.findViewById(R.id.teamRacesUpdateProgressIcon);

		// show custom program logo at top of page (when defined)
		ImageView imageView = (ImageView) this.findViewById(R.id.logoImage);
		if (null != imageView ) {
			imageView.setBackgroundResource(((MyApplication)this.getApplication()).getLogoResourceId());
		}

		this.createDrawerMenu(StateHolder.getState());
	}
	
	
	
	/**
	 * called automatically on activity resume (this also happens after creation)
	 */
	@Override
	public void onResume() {

		super.onResume();
		logger.i("resuming activity");
		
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


	

	private void queryApi() {
		// show update progress
		progressIcon.setVisibility(View.VISIBLE);
		
		// The progress icon stays visible until rebuildTeamRaceRankingPage runs.
		controller.getTeamRaceRankingAsynchronously(this.raceId);
	}



	/**
	 * Called with the API response. It rebuilds the list, hides the progress icon, and then resets
	 * the scroll to the top of the new content.
	 */
	public void rebuildTeamRaceRankingPage(GetRaceRankingResponse data) {
		
		rebuildListSection(data.getData());
		
		// hide update progress icon
		this.progressIcon.setVisibility(View.GONE);
		
		// ensure that the scroll view is reset to the top now
		ScrollView scrollView = (ScrollView) this.findViewById(R.id.teamRaceRankingScrollView);
		scrollView.smoothScrollTo(0,0);
	}


	public void rebuildListSection(RaceRankingResponseData data) {
		
		logger.i("rebuilding team race ranking list section");
		
		StateHolder.getState();
		
		TextView headline = (TextView)findViewById(R.id.teamRaceRankingHeadline);
		// For example, a race named Spring gives the headline `"Spring" - <ranking2 string>`.
		headline.setText("\"" + data.getName() + "\" - " + getResources().getString(R.string.ranking2));

        Team[] teams = data.getTeams();


		// the list container:
		ViewGroup teamRaceRankingListContainer = (ViewGroup)findViewById(R.id.teamRaceRankingListContainer);
		// The container is cleared before refilling, so repeated responses replace rows instead of
		// appending them.
		teamRaceRankingListContainer.removeAllViews();
		
        if (null != teams) {
            for (final Team team: teams) {
                // inflate the view that represents a team
                View teamChallengeView = inflater.inflate(R.layout.team_race_ranking_entry, null);

                TextView name = (TextView)teamChallengeView.findViewById(R.id.teamName);
                name.setText(team.getTeam_name());
                
                TextView km = (TextView)teamChallengeView.findViewById(R.id.teamKm);
                km.setText(String.format("%skm", Utilities.getStandardNumberStr(team.getTeam_km_total())));
                
                TextView rank = (TextView)teamChallengeView.findViewById(R.id.teamRaceTeamEntryRank);
                rank.setText(String.valueOf(team.getTeam_rank()));
				// The rank normally uses the app background color. For the user's own team, the
				// block below overrides it with white on the button background and inverts the
				// rest of the row.
				rank.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

                // if the current user is a member of the team, then use a different style
                if (team.user_is_member()) {
                    // "inverted" style: white background, texts and icon in background color
                    ((LinearLayout)teamChallengeView.findViewById(R.id.teamRaceRankingEntry)).setBackgroundColor(getResources().getColor(R.color.white));
                    ((TextView)teamChallengeView.findViewById(R.id.teamRaceTeamEntryRank)).setBackgroundResource(((MyApplication)getApplication()).getButtonBackgroundResourceId());
					((TextView)teamChallengeView.findViewById(R.id.teamRaceTeamEntryRank)).setTextColor(getResources().getColor(R.color.white));
                    ((TextView)teamChallengeView.findViewById(R.id.teamName)).setTextColor(((MyApplication)getApplication()).getBackgroundColor());
                    ((TextView)teamChallengeView.findViewById(R.id.teamKm)).setTextColor(((MyApplication)getApplication()).getBackgroundColor());
                    
                    ((ImageView)teamChallengeView.findViewById(R.id.teamIconRight)).setBackgroundResource(R.drawable.list_inverted);
                }
                
                
                // The row is added before its listener is set. Each listener captures its own
                // final team, so a click always opens the team of that row.
                teamRaceRankingListContainer.addView(teamChallengeView);
                
                // make the view clickable to show the team members for the clicked team
    			final Activity thisActivity = this;
                teamChallengeView.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {

						logger.i("team item was clicked: " + team.getTeam_name() + " (rank: " + team.getTeam_rank() + ")");
						
						// open the team members page for the clicked team
						Intent intent = new Intent(thisActivity, TeamMembersActivity.class);
                        // These extra keys must match the ones TeamMembersActivity reads in
                        // onCreate. A mismatched key would be read there as 0.
                        intent.putExtra("raceId", raceId);
                        intent.putExtra("teamId", team.getTeam_id());
						// The outer activity is named explicitly because inside the listener, this
						// refers to the anonymous class.
						TeamRaceRankingActivity.this.startActivity(intent);
						
                	}
                });
            }
        }
        
		// A null array and an empty array both show the info text. It is hidden otherwise, so a
		// later non-empty response clears an earlier empty notice.
		if (null == teams || teams.length == 0 ) {
			// no teams have been found
	    	findViewById(R.id.teamRaceNoTeamsFoundInfo).setVisibility(View.VISIBLE);
		} else {
	    	findViewById(R.id.teamRaceNoTeamsFoundInfo).setVisibility(View.GONE);
		}

    }
}
