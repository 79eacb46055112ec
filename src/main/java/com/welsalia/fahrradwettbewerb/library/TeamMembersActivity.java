package com.welsalia.fahrradwettbewerb.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.backend.GetTeamMembersResponse;
import com.welsalia.fahrradwettbewerb.library.backend.Person;
import com.welsalia.fahrradwettbewerb.library.backend.TeamMembersResponseData;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

/**
 * activity showing all team members for a team
 *
 */
public class TeamMembersActivity extends BaseFragmentActivity {

	private static final Logger logger = Logger.getLogger(TeamMembersActivity.class);



	// the race and team whose members are shown (passed as intent extras)
    private int raceId;
    private int teamId;

	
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
		((MyApplication)this.getApplication()).setTeamMembersActivity(this);

        // get the parameters given to this activity
        Intent intent = getIntent();
        // getExtras() is used without a check, so the intent must carry extras. A missing key
        // makes getInt return 0 instead of failing.
        this.raceId = intent.getExtras().getInt("raceId");
        this.teamId = intent.getExtras().getInt("teamId");
        
		this.controller = new Controller(this.getApplication());
		
		// inflate the layout
		inflater = getLayoutInflater();
		View teamMembersView = inflater.inflate(R.layout.team_members, null);

		this.setBackground(teamMembersView);
		this.setContentView(teamMembersView);
		
		this.imageCache = new ImageCache(this);
		this.imageCache.init(); // make sure the image cache directory exists
		
		// special customization for teamMembers page
		progressIcon = (ProgressBar) this.findViewById(R.id.teamRacesUpdateProgressIcon);


		// show custom program logo at top of page (when defined)
		ImageView imageView = (ImageView) this.findViewById(R.id.logoImage);
		if (null != imageView ) {
			imageView.setBackgroundResource(((MyApplication)this.getApplication()).getLogoResourceId());
		}

		// The drawer menu is built here without a login check, unlike on the sponsors page.
		this.createDrawerMenu(StateHolder.getState());
	}
	
	
	
	/**
	 * called automatically on activity resume (this also happens after creation)
	 */
	@Override
	public void onResume() {

		super.onResume();
		logger.i("resuming activity");
		
		// The member list is requested again on every resume, including the first one after
		// onCreate.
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
		
		controller.getTeamMembersAsynchronously(this.raceId, this.teamId);
	}



	/**
	 * Called with the API response. The list is rebuilt first, and the scroll is reset afterwards
	 * so that it applies to the new content.
	 */
	public void rebuildTeamMembersPage(GetTeamMembersResponse data) {
		
		rebuildListSection(data.getData());
		
		// hide update progress icon
		this.progressIcon.setVisibility(View.GONE);
		
		// ensure that the scroll view is reset to the top now
		ScrollView scrollView = (ScrollView) this.findViewById(R.id.teamMembersScrollView);
		// Scrolling back to the top keeps a refreshed list from appearing part-way down.
		scrollView.smoothScrollTo(0,0);
	}
	
	public void rebuildListSection(TeamMembersResponseData data) {
		
			logger.i("rebuilding team members list section");
			
			StateHolder.getState();
			
			TextView headline = (TextView)findViewById(R.id.teamMembersHeadline);
			// For example, a team named Blue gives the headline `<team string> "Blue"`.
			headline.setText(getResources().getString(R.string.team) + " \"" + data.getTeam_name() + "\"");
			
			// the list container:
			ViewGroup teamMembersListContainer = (ViewGroup)findViewById(R.id.teamMembersListContainer);
			// The container is cleared first so that repeated responses replace entries instead of
			// appending them.
			teamMembersListContainer.removeAllViews();
			

            Person[] members = data.getMembers();
            if (null != members) {
                for (Person member: members) {
                    // inflate the view that represents a team member
                    View memberView = inflater.inflate(R.layout.team_members_entry, null);

                    TextView name = (TextView)memberView.findViewById(R.id.memberName);
                    name.setText(member.getPerson_name());
                    
                    TextView km = (TextView)memberView.findViewById(R.id.memberKm);
                    // The result is the formatted number followed directly by "km", with no space,
                    // as in "12km".
                    km.setText(String.format("%skm", Utilities.getStandardNumberStr(member.getPerson_km())));
                    
                    teamMembersListContainer.addView(memberView);
                }
            }

            
    		// A null array and an empty array both show the info text. It is hidden again in the
    		// other case, because a later response may bring members after an empty one.
    		if (null == members || members.length == 0 ) {
				// no members have been found
    	    	findViewById(R.id.teamRaceNoMembersFoundInfo).setVisibility(View.VISIBLE);
    		} else {
    	    	findViewById(R.id.teamRaceNoMembersFoundInfo).setVisibility(View.GONE);
    		}

    }
}
