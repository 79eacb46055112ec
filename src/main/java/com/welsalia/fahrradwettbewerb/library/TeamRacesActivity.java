/*
 * Android screen that lists the user's team races, each race row followed by rows for its teams.
 * Creation inflates the layout, sets the background and logo, prepares an image cache, finds the
 * progress spinner and builds the drawer menu from the shared StateHolder state. Every resume
 * shows the spinner and asks the Controller to fetch team races asynchronously.
 * rebuildTeamRacesPage takes a GetMyRacesResponse, rebuilds the list and hides the spinner.
 * Tapping a race opens its ranking and tapping a team opens its members, both passed by id extras.
 */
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

import com.welsalia.fahrradwettbewerb.library.backend.GetMyRacesResponse;
import com.welsalia.fahrradwettbewerb.library.backend.Race;
import com.welsalia.fahrradwettbewerb.library.backend.Team;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

public class TeamRacesActivity extends BaseFragmentActivity
{
   private static final Logger logger = Logger.getLogger(TeamRacesActivity.class);

   private LayoutInflater inflater;
   private ProgressBar progressIcon;
   private Controller controller;
   private ImageCache imageCache;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      logger.i("creating activity");

      ((MyApplication)this.getApplication()).setTeamRacesActivity(this);

      // The Controller is built from the application context, not the activity.
      controller = new Controller(getApplication());

      inflater = this.getLayoutInflater();

      View view = inflater.inflate(R.layout.team_races, null);

      setBackground(view);

      setContentView(view);

      ImageView logoImage = (ImageView)this.findViewById(R.id.logoImage);
      if (logoImage != null) {
         logoImage.setBackgroundResource(((MyApplication)getApplication()).getLogoResourceId());
      }

      imageCache = new ImageCache(this);
      imageCache.init();

      // Held in a field because queryApi shows it and rebuildTeamRacesPage hides it.
      progressIcon = (ProgressBar)findViewById(R.id.teamRacesUpdateProgressIcon);

      createDrawerMenu(StateHolder.getState());

   }


   /**
    * Runs after onCreate and on every return to the screen, so the list is fetched again each time
    * it becomes visible.
    */
   public void onResume() {
      super.onResume();
      logger.i("resuming activity");
      queryApi();
   }


   @Override
   public void onDestroy() {
      super.onDestroy();
      logger.i("destroying activity");
   }


   private void queryApi() {
      // The spinner stays visible until rebuildTeamRacesPage hides it.
      progressIcon.setVisibility(View.VISIBLE);
      controller.getTeamRacesAsynchronously();
   }


   public void rebuildTeamRacesPage(GetMyRacesResponse resp) {

      // The more-info button is shown only for a URL that is non-null and non-empty; an empty
      // string hides it like null does.
      if (((MyApplication)getApplication()).getTeamraceMoreInfoPageUrl() != null && ((MyApplication)getApplication()).getTeamraceMoreInfoPageUrl().length() > 0) {
         findViewById(R.id.teamRacesMoreInfoButton).setVisibility(View.VISIBLE);
      } else {
         findViewById(R.id.teamRacesMoreInfoButton).setVisibility(View.GONE);
      }

      // Throws a NullPointerException if the response carries no data object; a null races array
      // is handled by rebuildListSection.
      rebuildListSection(resp.getData().getRaces());

      progressIcon.setVisibility(View.GONE);
      ScrollView sv = ((ScrollView)findViewById(R.id.teamRacesScrollView));
      sv.smoothScrollTo(0, 0); // scroll to top of view
   }


   /**
    * Races and teams are added as sibling rows to one container, each race row directly followed
    * by its team rows; for two races with three and two teams the container holds seven rows.
    */
   public void rebuildListSection(final Race[] teamraces) {

      logger.i("rebuilding team races list section");

      final TeamRacesActivity thisActivity = this;

      // Overwrites the shared state's races even when the new array is null.
      StateHolder.getState().teamraces = teamraces;

      ViewGroup racesList = (ViewGroup)findViewById(R.id.teamRacesListContainer);

      // Clears old rows first so repeated rebuilds on resume do not duplicate entries.
      racesList.removeAllViews();

      if (teamraces != null) {
         for (final Race race : teamraces) {

            // Inflated without a parent, so layout parameters come from addView on the container.
            View raceEntry = inflater.inflate(R.layout.team_race_entry, null);

            raceEntry.setBackgroundColor(((MyApplication)getApplication()).getDarkerBackgroundColor());

            ((TextView)raceEntry.findViewById(R.id.raceName)).setText(race.getName());
            ((TextView)raceEntry.findViewById(R.id.raceType)).setText(race.getType().equalsIgnoreCase("free") ? getResources().getString(R.string.freeTeamRace) : getResources().getString(R.string.challengeRace));

            // Type matching ignores case, so "FREE" or "Free" also counts as a free race; any
            // other type, or null is not handled, gets the challenge text and icon.
            if (race.getType().equalsIgnoreCase("free")) {
               ((ImageView)raceEntry.findViewById(R.id.raceIconLeft)).setBackgroundResource(R.drawable.team);
            } else {
               ((ImageView)raceEntry.findViewById(R.id.raceIconLeft)).setBackgroundResource(R.drawable.teamrace);
            }

            racesList.addView(raceEntry);

            // The listener captures the loop's final race, so each row opens the ranking for its
            // own race id.
            raceEntry.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  logger.i("race item was clicked: " + race.getName() + " (type: " + race.getType() + ")");
                  Intent i = new Intent(thisActivity, TeamRaceRankingActivity.class);
                  i.putExtra("raceId", race.getRace_id());
                  startActivity(i);
               }
            });


            // A race with a null team list shows only its race row.
            if (race.getTeams() != null) {
               for (final Team team : race.getTeams()) {

                  View teamEntry = inflater.inflate(R.layout.team_race_team_entry, null);

                  ((TextView)teamEntry.findViewById(R.id.teamName)).setText(team.getTeam_name());
                  ((TextView)teamEntry.findViewById(R.id.teamKm)).setText(String.format("%skm", Utilities.getStandardNumberStr(team.getTeam_km_total())));
                  ((TextView)teamEntry.findViewById(R.id.teamRaceTeamEntryRank)).setText(String.valueOf(team.getTeam_rank()));
                  ((TextView)teamEntry.findViewById(R.id.teamRaceTeamEntryRank)).setTextColor(((MyApplication)getApplication()).getBackgroundColor());

                  // Team rows follow their race's row in the order of the teams array.
                  racesList.addView(teamEntry);

                  teamEntry.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        logger.i("team item was clicked: " + team.getTeam_name() + " (rank: " + team.getTeam_rank() + ")");
                        Intent i = new Intent(thisActivity, TeamMembersActivity.class);
                        // Both ids are passed because the members screen needs the race as well as
                        // the team.
                        i.putExtra("raceId", race.getRace_id());
                        i.putExtra("teamId", team.getTeam_id());
                        startActivity(i);
                     }
                  });
               } // -- foreach team
            }
         }
      }

      // if there are no lists, show some info text that explains this:
      if (teamraces == null || teamraces.length == 0) {
         // A null array and an empty array both show the info text.
         findViewById(R.id.teamRacesNoRacesFoundInfo).setVisibility(View.VISIBLE);
      } else {
         findViewById(R.id.teamRacesNoRacesFoundInfo).setVisibility(View.GONE);
      }

   }


   /**
    * Click handler for the more-info button, taking the View the framework passes.
    */
   public void teamRacesMoreInfoButtonClicked(View v) {


      State state = StateHolder.getState();

      try {
         // The user's API token is appended as a "t" query parameter; a URL that already contains
         // a query string gets a second "?".
         Utilities.showWebviewDialog(this, ((MyApplication)getApplication()).getTeamraceMoreInfoPageUrl() + "?t=" + state.userApiToken, this.getResources().getString(R.string.info), false);
      } catch (Throwable e) {
         logger.e("Failed to parse teamraceMoreInfoPageUrl: " + ((MyApplication)getApplication()).getTeamraceMoreInfoPageUrl(), e);
      }

   }


}
