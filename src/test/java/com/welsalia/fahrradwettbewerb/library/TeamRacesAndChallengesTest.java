/*
 * Robolectric tests that walk from team races to a race's ranking and on to a team's members. They
 * check the text the screens render from the test backend's data, the marking of the user's own
 * team, the notice for a team with hidden members, and the dynamic challenges reached from the
 * overview. Every screen loads its list asynchronously. loaded() waits until the screen's progress
 * icon is GONE and only then returns the list container, so rows are read after loading ends.
 */
package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TeamRacesAndChallengesTest extends AppTestSupport {

	@Test
	public void teamRacesFromTheDrawerLeadToTheRankingAndTheMembers() {
		TeamRacesActivity races = openFromDrawer(loginAs("anna", "anna2026"), "Teamrennen", TeamRacesActivity.class);
		// The four rows mix race headers (raceName) with team rows (teamName, teamKm). Distances
		// use a decimal comma, for example 260,9km, and whole numbers drop the decimal, as in
		// 149km.
		ViewGroup list = loaded(races, R.id.teamRacesUpdateProgressIcon, R.id.teamRacesListContainer);
		assertEquals(4, list.getChildCount());
		assertEquals("Firmenradeln Innsbruck", text(list.getChildAt(0), R.id.raceName));
		assertEquals("Team Hofgarten", text(list.getChildAt(1), R.id.teamName));
		assertEquals("260,9km", text(list.getChildAt(1), R.id.teamKm));
		assertEquals("Dezember-Challenge", text(list.getChildAt(2), R.id.raceName));
		assertEquals("Die Schnellen", text(list.getChildAt(3), R.id.teamName));
		// The help page's URL carries the user's API token. The dialog is dismissed so later
		// dialogs are not confused with it.
		races.findViewById(R.id.teamRacesMoreInfoButton).performClick();
		assertEquals("https://cycling-contest.example/dashboard/teams/helptext?t=" + StateHolder.getState().userApiToken,
				shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView)).getLastLoadedUrl());
		ShadowDialog.getLatestDialog().dismiss();

		// Tapping a race header opens that race's ranking.
		list.getChildAt(0).performClick();
		TeamRaceRankingActivity ranking = openStartedActivity(races, TeamRaceRankingActivity.class);
		ViewGroup teams = loaded(ranking, R.id.teamRacesUpdateProgressIcon, R.id.teamRaceRankingListContainer);
		assertEquals("Team Hofgarten", text(teams.getChildAt(0), R.id.teamName));
		assertEquals("Team Nordkette", text(teams.getChildAt(1), R.id.teamName));
		assertEquals("149km", text(teams.getChildAt(1), R.id.teamKm));

		// Tapping a team in the ranking opens its members.
		teams.getChildAt(0).performClick();
		TeamMembersActivity members = openStartedActivity(ranking, TeamMembersActivity.class);
		ViewGroup people = loaded(members, R.id.teamRacesUpdateProgressIcon, R.id.teamMembersListContainer);
		assertEquals("Anna Berger", text(people.getChildAt(0), R.id.memberName));
		assertEquals("165,9km", text(people.getChildAt(0), R.id.memberKm));
		assertEquals("95km", text(people.getChildAt(1), R.id.memberKm));
	}

	@Test
	public void ownTeamIsMarkedWhereverItRanksAndShowsItsMembers() {
		TeamRacesActivity races = openFromDrawer(loginAs("clara", "clara2026"), "Teamrennen", TeamRacesActivity.class);
		ViewGroup list = loaded(races, R.id.teamRacesUpdateProgressIcon, R.id.teamRacesListContainer);
		// In the races list, the user's own team row shows its rank in the race, here 2.
		assertEquals("2", text(list.getChildAt(1), R.id.teamRaceTeamEntryRank));

		list.getChildAt(0).performClick();
		TeamRaceRankingActivity ranking = openStartedActivity(races, TeamRaceRankingActivity.class);
		ViewGroup teams = loaded(ranking, R.id.teamRacesUpdateProgressIcon, R.id.teamRaceRankingListContainer);
		// The own team's name is drawn in the application's background colour, and other teams'
		// names are not.
		int marked = ((MyApplication) ranking.getApplication()).getBackgroundColor();
		assertEquals("\"Firmenradeln Innsbruck\" - Ranking", text(ranking.findViewById(R.id.teamRaceRankingHeadline)));
		assertEquals("1", text(teams.getChildAt(0), R.id.teamRaceTeamEntryRank));
		assertNotEquals(marked, ((TextView) teams.getChildAt(0).findViewById(R.id.teamName)).getCurrentTextColor());
		assertEquals("Team Nordkette", text(teams.getChildAt(1), R.id.teamName));
		assertEquals(marked, ((TextView) teams.getChildAt(1).findViewById(R.id.teamName)).getCurrentTextColor());

		// Clara's own team from the races list: its members are shown although the team hides them from others.
		list.getChildAt(1).performClick();
		TeamMembersActivity members = openStartedActivity(races, TeamMembersActivity.class);
		ViewGroup people = loaded(members, R.id.teamRacesUpdateProgressIcon, R.id.teamMembersListContainer);
		assertEquals("Team \"Team Nordkette\"", text(members.findViewById(R.id.teamMembersHeadline)));
		assertEquals("Clara Wolf", text(people.getChildAt(0), R.id.memberName));
		assertEquals("David Moser", text(people.getChildAt(1), R.id.memberName));
		assertEquals(View.GONE, members.findViewById(R.id.teamRaceNoMembersFoundInfo).getVisibility());
	}

	@Test
	public void anotherTeamsHiddenMembersShowTheNotice() {
		TeamRacesActivity races = openFromDrawer(loginAs("anna", "anna2026"), "Teamrennen", TeamRacesActivity.class);
		// Opens the second team of the first race's ranking, which is not the user's team.
		loaded(races, R.id.teamRacesUpdateProgressIcon, R.id.teamRacesListContainer).getChildAt(0).performClick();
		TeamRaceRankingActivity ranking = openStartedActivity(races, TeamRaceRankingActivity.class);
		loaded(ranking, R.id.teamRacesUpdateProgressIcon, R.id.teamRaceRankingListContainer).getChildAt(1).performClick();
		TeamMembersActivity members = openStartedActivity(ranking, TeamMembersActivity.class);
		// That team lists no members, and the notice is shown instead.
		assertEquals(0, loaded(members, R.id.teamRacesUpdateProgressIcon, R.id.teamMembersListContainer).getChildCount());
		visibleView(members, R.id.teamRaceNoMembersFoundInfo);
	}

	@Test
	public void dynamicChallengesFromTheOverviewListTheChosenOnesWithIcons() {
		Activity overview = loginAs("anna", "anna2026");
		// Dynamic challenges are reached from a button on the overview, not from the drawer.
		visibleView(overview, R.id.myAccountDynamicChallengesButton).performClick();
		DynamicChallengesActivity challenges = openStartedActivity(overview, DynamicChallengesActivity.class);
		ViewGroup list = loaded(challenges, R.id.dynamicChallengesUpdateProgressIcon, R.id.chosenChallengesListContainer);
		visibleView(challenges, R.id.chosenChallengesHeadline);
		assertEquals(2, list.getChildCount());
		assertEquals("Winterradler:in", text(list.getChildAt(0), R.id.chosenChallengeLabel));
		assertEquals("Pendel-Profi", text(list.getChildAt(1), R.id.chosenChallengeLabel));
		// Icons load asynchronously after the rows, so the test waits for each one separately.
		for (int k = 0; k < 2; k++) {
			ImageView icon = list.getChildAt(k).findViewById(R.id.chosenChallengeImage);
			waitUntil("challenge icon", () -> icon.getDrawable() != null);
		}
	}

	/**
	 * Only the progress icon is checked; an empty list still counts as loaded once the icon is
	 * gone.
	 */
	static ViewGroup loaded(Activity activity, int progressId, int listId) {
		waitUntil("the list", () -> activity.findViewById(progressId).getVisibility() == View.GONE);
		return activity.findViewById(listId);
	}
}
