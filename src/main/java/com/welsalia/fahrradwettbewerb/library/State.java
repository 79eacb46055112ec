package com.welsalia.fahrradwettbewerb.library;

import com.welsalia.fahrradwettbewerb.library.backend.AppConfig;
import com.welsalia.fahrradwettbewerb.library.backend.Bike;
import com.welsalia.fahrradwettbewerb.library.backend.DynamicChallenge;
import com.welsalia.fahrradwettbewerb.library.backend.Friend;
import com.welsalia.fahrradwettbewerb.library.backend.FriendshipRaceDataEntry;
import com.welsalia.fahrradwettbewerb.library.backend.Gesamtrang;
import com.welsalia.fahrradwettbewerb.library.backend.Goal;
import com.welsalia.fahrradwettbewerb.library.backend.MessagesDataEntry;
import com.welsalia.fahrradwettbewerb.library.backend.POIChallenge;
import com.welsalia.fahrradwettbewerb.library.backend.Race;
import com.welsalia.fahrradwettbewerb.library.backend.RzaEntry;
import com.welsalia.fahrradwettbewerb.library.backend.TimelineEvent;
import com.welsalia.fahrradwettbewerb.library.backend.TrophyData;
import com.welsalia.fahrradwettbewerb.library.backend.Zielgruppe;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

// holds the app's state
// this implements the Serializable interface so it can be persisted
public class State implements Serializable {

	
	
	/**
	 * Persisted instances are read back through Java serialization. Changing this ID makes
	 * previously stored state fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -5866452289955141450L;

	/**
	 * the available bike types
	 */
	public Bike[] bikes;

	
	/**
	 * the information on the region that is used for this installation
	 */
	public Region region;



	/**
	 * the user id
	 */
	public int userId;

	
	
	/**
	 * the username
	 */
	public String username;



	/**
	 * the user's first name
	 */
	public String firstName; 
	/**
	 * the user's last name
	 */
	public String lastName; 


	
	/**
	 * the ID of the currently selected bike
	 */
	public int selectedBikeId;
	

	
	/**
	 * the bike submission type of the currently selected bike
	 */
	public String selectedBikeSubmissionType;
	
	

	
	/**
	 * the name of the bike for the currently selected bike id
	 */
	public String selectedBikeName;
	
	

	
	/**
	 * the currently authenticated user's token
	 */
	public String userApiToken;
	
	

	
	/**
	 * the currently authenticated user's login cookie value
	 * (NULL or empty if no user is logged in)
	 */
	public String loginCookieValue;
	
	
	
	/**
	 * customized text for the "OK" button
	 */
	public String okButtonText;
	
	/**
	 * custom variant info for this app installation
	 */
	public VariantInfo variantInfo;

	
	
	/**
	 * the label for the weather menu item
	 */
	public String weatherServiceMenuLabel;

	
	
	/**
	 * the url for the webview content that is displayed when the weather menu item is selected by the user
	 */
	public String weatherServiceUrl;

	
	
	/**
	 * the input mode that was last selected by the user
	 */
	public Integer lastSelectedInputMode;
	
	

	
	/**
	 * the title of the currently running competition
	 */
	public String competitionName;

	
	
	
	/**
	 * the zielgruppe
	 */
	public Zielgruppe zielgruppe;

	
	
	
	/**
	 * a list of friends
	 */
	public Friend[] friends;
	
	

	
	/**
	 * a list of friendship race rankings
	 */
	public FriendshipRaceDataEntry[] friendshipRaceRankings;
	
	

	
	/**
	 * a list of team races
	 */
	public Race[] teamraces;


	
	/**
	 * the friendship race rank
	 */
	public int friendshipRaceRank;

	
	
	/**
	 * the team race rank
	 */
	public int teamRaceRank;

	
	
	/**
	 * list of messages shown on the messages page
	 */
	public MessagesDataEntry[] messages;

	
	
	/**
	 * number of unseen messages in mailbox
	 */
	public int newMessages;

	
	
	/**
	 * flag that determines whether the record activity shall bind to the tracking service on start
	 */
	public boolean bindToTrackingServiceInRecordActivityOnStart;
	
	

	
	/**
	 * the URL of the settings page
	 */
	public String settingsPageUrl;
	
	
	
	/**
	 * how many km have been recorded so far (and are pending final submission to the backend)
	 */
	public float cumulatedDistance;
	
	

	
	/**
	 * which bike had been used when cumulatedDistance was recorded
	 */
	public int cumulatedDistanceBikeId;
	
	

	
	/**
	 * the name of which bike was selected when cumulatedDistance was recorded
	 */
	public String cumulatedDistanceBikeName;
	
	

	
	/**
	 * on which date cumulatedDistance was recorded
	 */
	public String cumulatedDistanceDate;
	
	

	
	/**
	 * how many m have been recorded vertically so far (and are pending final submission to the backend)
	 */
	public float cumulatedVerticalDistance;
	
	

	
	/**
	 * the CO2 value recorded so far
	 */
	public float co2;
	
	

	
	/**
	 * the calories recorded so far
	 */
	public float calories;
	
	

	
	/**
	 * how many milliseconds (while recording) have been paused so far (and are pending final submission to the backend)
	 */
	public long cumulatedPauseTimeMillis;
	
	

	
	/**
	 * the records that shall be shown in timeline view
	 */
	public TimelineEvent[] timelineEvents;
	
	

	
	/**
	 * flag that determines whether the timeline shall only show distances
	 */
	public boolean timelineFilterOnlyDistances;
	

	
	

	/**
	 * flag that determines whether the app should keep the screen on while recording
	 */
	public boolean keepScreenOnWhileRecording;
	
	

	
	/**
	 * flag that determines whether the bike bell sound shall be played when a value is recorded
	 */
	public boolean playBikeBellSoundBecauseValueWasRecorded;
	
	

	
	/**
	 * flag that determines whether the movement analyser should not be used
	 */
	public boolean disableMovementAnalyser;
	
	

	
	/**
	 * the URL to go to after login
	 */
	public String postLoginUrl;
	

	
	/**
	 * the message to show after login
	 */
	public String postLoginMessage;
	

	
	/**
	 * the action to perform after login
	 */
	public String postLoginAction;
	
	
	
	/**
	 * the activity to jump to after login
	 */
	public String jumpToActivityAfterLogin;
	
	
	
	/**
	 * the view to switch to when an action is performed
	 */
	public String actionToPerformView;
	


	/**
	 * the message to show when an action is performed
	 */
	public String actionToPerformMessage;



	/**
	 * the URL to switch to when an action is performed
	 */
	public String actionToPerformUrl;
	
	
	
	/**
	 * the action to perform on the overview page
	 */
	public String actionToPerformOnOverviewPage;
	
	// about rzas:
	
	/**
	 * the rza label 
	 */
	public String rzaLabel;
	
	

	
	/**
	 * the url pointing to some rza logo image 
	 */
	public String rzaLogoURL;
	
	

	
	
	/**
	 * the start date of the rza competition
	 */
	public String rzaStartDate;
	
	

	
	
	/**
	 * the end date of the rza competition
	 */
	public String rzaEndDate;
	
	

	
	
	/**
	 * the date until which it shall be made possible to modify old rza entries
	 */
	public String rzaModificationPossibleUntilDate;
	
	

	
	/**
	 * the recorded values
	 */
	public RzaEntry[] rzaEntries;
	
	

	
	
	/**
	 * whether the user participates in RZA
	 */
	public boolean participatesInRZA; 




	/**
	 * whether the "also save distance" selection is enabled for RZA entries
	 */
	public Boolean rzaAlsoSaveDistanceSelectionEnabled; 




	/**
	 * whether the distance shall also be saved with an RZA entry
	 */
	public Boolean rzaAlsoSaveDistance; 




	/**
	 * whether an RZA entry was made for today
	 */
	public boolean rzaSingleEntryWasMadeForToday; 

	
	

	
	/**
	 * all available goals for the user
	 */
	public Goal[] availableGoals;

	
	

	
	/**
	 * the user's personal goals
	 */
	public Goal[] personalGoals;
	

	
	

	
	/**
	 * the user's active goals
	 */
	public Goal[] activeGoals;
	

	
	

	
	/**
	 * user's bewegungsbedarf percentage
	 */
	public float bewegungsbedarfPercentage;
	
	

	
	/**
	 * formatted label for bewegungsbedarf 
	 */
	public String bewegungsbedarfPercentageLabel;

	
	


	/**
	 * the user's trophies
	 */
	public TrophyData[] trophySet;
	
	

	
	/**
	 * an array of the highest trophies
	 */
	public String[] highestTrophies;
	
	

	
	/**
	 * the total number of trophies
	 */
	public int allTrophiesCount;
	
	
	
	/**
	 * the user's overall rank
	 */
	public Gesamtrang gesamtrang;


	/**
	 * the user's rza journey percentage
	 */
	public int rzaJourneyPercentage;
	
	

	/**
	 * formatted label for the rza journey percentage
	 */
	public String rzaJourneyPercentageLabel;



	/**
	 * the kilometers driven overall by this user
	 */
	public float kmOverallThisUser;
	
	

	
	/**
	 * formatted label for the kmOverallThisUser to represent what that number is
	 */
	public String kmOverallThisUserLabel;

	
	
	

	/**
	 * the kilometers driven overall by all users (may be NULL)
	 */
	public Float kmOverallAllUsers;	

	
	


	/**
	 * formatted label for the kmOverallAllUsers to represent what that number is
	 */
	public String kmOverallAllUsersLabel;

	
	


	/**
	 * number of participants in the main competition (may be NULL)
	 */
	public Integer participantsMainCompetition;
	

	
	

	/**
	 * formatted label for the participantsMainCompetition to represent what that number is
	 */
	public String participantsMainCompetitionLabel;




	/**
	 * the kilometers driven by the user in this competition or this year
	 */
	public float kmThisCompetitionOrThisYear;



	/**
	 * formatted label to represent what kmThisCompetitionOrThisYear represents to the user
	 */
	public String kmThisCompetitionOrThisYearLabel;



	/**
	 * key=challengeId, value={username: found POI IDs}
	 */
	public Map<Integer, Map<String, List<String>>> foundPOIIdsPerUsernameAndChallenge;



	/**
	 * key=challengeId, value={username: found POI IDs} - all POI IDs that still have to be submitted
	 */
	public Map<Integer, Map<String, List<String>>> unsavedFoundPOIIdsPerUsernameAndChallenge;



	/**
	 * description of the comparison with the previous contest
	 */
	public String comparisonPrevContestText;



	/**
	 * km of the comparison with the previous contest
	 */
	public float comparisonPrevContestKm;



	
	
	/**
	 * which action to perform when the record activity is resumed
	 */
	public String actionToPerformWhenResumingRecordActivity;
	
	

	/**
	 * the quick entry value to use when the record activity is resumed
	 */
	public float quickEntryValueToUseWhenResumingRecordActivity;
	
	

	
	/**
	 * determines for which submission type the quick entry value is being used
	 */
	public String quickEntrySubmissionType;
	

	

	/**
	 * day part field of the submission date
	 */
	public int submissionDateDay;
	
	

	
	/**
	 * month part field of the submission date
	 */
	public int submissionDateMonth;
	
	

	
	/**
	 * year part field of the submission date
	 */
	public int submissionDateYear;
	
	
	/**
	 * the list of dynamic challenges that the user has chosen
	 */
	public DynamicChallenge[] chosenDynamicChallenges;


	/**
	 * all valid POI IDs per challenge
	 * key=challengeId, value=list of POI IDs
	 */
	public Map<Integer, List<String>> allValidPOIIDsPerChallenge;



	/**
	 * the data on the POI challenges
	 */
	public POIChallenge[] poiChallengesConfig;


	/**
	 * the facebook authentication token for the current user's facebook user account
	 */
	public String facebookAuthToken;
	
	

	
	/**
	 * the current user's facebook user ID
	 */
	public String facebookUserId;
	
	

	
	/**
	 * whether the user uses facebook
	 */
	public boolean usesFacebook;

	

	
	/**
	 * the URL of the "my challenges" page
	 */
	public String myChallengesPageUrl;
	
	

	
	/**
	 * the login status
	 */
	public String loginStatus;
	
	

	
	/**
	 * a human readable error message (if there have been no issues during requests this value should be NULL)
	 */
	public String backendCallError;
	
	

	
	/**
	 * the global app configuration
	 */
	public AppConfig appConfig;
	
	

	
	/**
	 * url of the previously shown sponsors banner
	 */
	public String lastSponsorsBannerUrl;

}
