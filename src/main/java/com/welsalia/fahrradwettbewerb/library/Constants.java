/*
 * Fixed values shared across the app: submission types, backend error and response strings, the
 * preference key, codes for input modes, permission requests, notifications and friend status,
 * weather API URL templates and date patterns. getApiSubUrl maps each backend CallType to its
 * endpoint path segment.
 */
package com.welsalia.fahrradwettbewerb.library;

import com.welsalia.fahrradwettbewerb.library.backend.CallType;

import java.util.Locale;

public class Constants {

	public static final String SUBMISSION_TYPE_DISTANCE = "gefahrene_km";
	public static final String SUBMISSION_TYPE_READING = "Zaehlerstand";

	public static final String KEY_APP_PREFS = "AppPreferences";        // for persistent application preferences
	
	/**
	 * Three distinct modes numbered 1 to 3; 0 matches none of them.
	 */
	public static final int INPUT_MODE_MANUAL = 1;
	public static final int INPUT_MODE_TRACKING = 2;
	public static final int INPUT_MODE_DIENSTFAHRT = 3;


	/**
	 * Distinct request codes, so a permission result can be matched to the request that asked for
	 * it.
	 */
	public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	public static final int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;


	/**
	 * The lang parameter is read from the default locale once, when this class is initialised, so
	 * a later locale change is not reflected. ${query} here and ${lat}/${lon} below are literal
	 * placeholders for the caller to replace.
	 */
	public static final String OPENWEATHERMAP_API_URL_FOR_STRING_QUERY = "http://api.openweathermap.org/data/2.5/forecast?lang=" + Locale.getDefault().getLanguage() + "&units=metric&appid=YOUR_OPENWEATHERMAP_APP_ID&q=${query}";
	public static final String OPENWEATHERMAP_API_URL_FOR_LOCATION_QUERY = "http://api.openweathermap.org/data/2.5/forecast?lang=" + Locale.getDefault().getLanguage() + "&units=metric&appid=YOUR_OPENWEATHERMAP_APP_ID&lat=${lat}&lon=${lon}";

	/**
	 * 101 and 102 differ, so the tracking and POI-collected notifications can be posted and
	 * cancelled independently.
	 */
	public static final int TRACKING_NOTIFICATION_ID = 101;

	public static final int POI_COLLECTED_NOTIFICATION_ID = 102;

	public static final String NOTIFICATION_CHANNEL_ID_SILENT = "my_silent_channel";

	public static final String NOTIFICATION_CHANNEL_ID_NON_SILENT = "my_non_silent_channel";

	public static final String CUSTOM_WEB_VIEW_USER_AGENT_ADDON = "FW-APP-Android-WebView-";

	public static final int TOAST_Y_OFFSET = 60;


	// backend error codes
	public static final String AUTHENTICATION_FAILED_ERROR = "authentication_failed";
	public static final String FORCE_URL_ERROR = "force_url";
	public static final String NO_CONTEST_USER_ERROR = "no_contest_user";
	public static final String NO_CONTEST_USER_EXP_ERROR = "no_contest_user_exp";
	public static final String RZA_SIGNUP_ERROR = "rza_signup";
	public static final String SAVE_FAILED_ERROR = "save_failed";

	// backend responses requesting a specific web page or view to be shown
	public static final String SHOW_WEBVIEW_RESPONSE = "show_webview";
	public static final String SHOW_VIEW_RESPONSE = "show_view";

	/**
	 * Two-digit day, two-digit month and four-digit year, separated by dots;
	 * DatePickerFragmentForCustomGoal both parses and formats button text with this pattern.
	 */
	public static final String DATE_FORMAT_STR = "dd.MM.yyyy";
	/**
	 * Yields ten digits: two-digit year, month, day, hour, minute.
	 */
	public static final String BUILD_DATETIME_FORMAT_STR = "yyMMddHHmm";

	// friend status values
	public static final int FRIEND_STATUS_NO_FRIEND = 0;
	public static final int FRIEND_STATUS_FRIEND = 1;
	public static final int FRIEND_STATUS_INVITED_BY_OTHER_PARTY = 2;
	public static final int FRIEND_STATUS_INVITED_BY_ME = 3;
	public static final int FRIEND_STATUS_REJECTED_BY_ME = 4;
	public static final int FRIEND_STATUS_REJECTED_BY_OTHER_PARTY = 5;

	public static final String CHARSET_UTF8 = "UTF-8";

	/**
	 * Switching on a null callType throws NullPointerException, so callers must pass a value.
	 */
	public static String getApiSubUrl(CallType callType) {
		switch (callType) {
			case LOGIN: return "login";
			case MESSAGE_READ: return "messageRead";
			case MESSAGES: return "messages";
			case OVERVIEW: return "overview";
			case RANKING: return "ranking";
			case RECORD: return "record";
			case SEND_MESSAGE: return "sendMessage";
			case UPDATE_ENTRY: return "updateEntry";
			case SPONSORS: return "getSponsors";
			case GET_SPONSORS_BANNER: return "getSponsorsBanner";
			// The change and delete calls share one path segment, recordZaehlerwechsel.
			case RECORD_ZAEHLERSTAND_CHANGE: return "recordZaehlerwechsel";
			case DELETE_ZAEHLERSTAND_ENTRY: return "recordZaehlerwechsel";
			case GOALS: return "goals";
			case CHOOSE_GOAL: return "selectGoal";
			case REMOVE_GOAL: return "unselectGoal";
			case SAVE_CUSTOM_GOAL: return "personalGoal";
			case DELETE_CUSTOM_GOAL: return "deleteGoal";
			case TIMELINE_EVENTS: return "getTimelineEvents";
			case RZA_ENTRIES: return "lastEntriesRZA";
			case SAVE_RZA_ENTRY: return "saveRZA";
			case SEARCH_FRIENDS: return "findFriend";
			case SEND_FRIEND_REQUEST: return "requestFriend";
			case DELETE_FRIEND: return "deleteFriend";
			case CONFIRM_FRIEND: return "confirmFriend";
			case REJECT_FRIEND: return "rejectFriend";
			case SAVE_FOUND_POIS: return "KoboldeNewFound";
			case GET_FOUND_POIS: return "KoboldeFoundAll";
			case DYNAMIC_CHALLENGES: return "dynamicChallenges";
			case TEAM_RACES: return "getMyRaces";
			case TEAM_RACE_RANKING: return "getRaceRanking";
			case TEAM_MEMBERS: return "getTeamMembers";
			// Any CallType without a case gets a marker string instead of an exception; a constant
			// named X yields "ERROR-foundNoBackendBaseUrlForAction-X".
			default: {
				return "ERROR-foundNoBackendBaseUrlForAction-" + callType.name();
			}
		}
	}

}
