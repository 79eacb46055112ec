/*
 * Sets up crash reporting and push handling for the process and acts as a shared hub for the
 * screens. attachBaseContext starts ACRA with a plugin loader that adds a custom report sender
 * factory; onCreate starts OneSignal and routes opened notifications to
 * PushNotificationInfoActivity. Activities store themselves in registry fields so other code can
 * reach the live instance. Variant settings delegate to VariantInfo, module flags read the
 * AppConfig modules, and each POI-challenge look-up scans the POIChallenge array in State afresh.
 * Route data comes from POIChallengeData using route ids from that config, and getTotalPOICount
 * keeps the valid POI ids per challenge in State.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.welsalia.fahrradwettbewerb.library.backend.AppConfig;
import com.welsalia.fahrradwettbewerb.library.backend.CallType;
import com.welsalia.fahrradwettbewerb.library.backend.Modules;
import com.welsalia.fahrradwettbewerb.library.backend.POIChallenge;
import com.welsalia.fahrradwettbewerb.library.backend.RouteDetails;
import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

import org.acra.ACRA;
import org.acra.config.CoreConfiguration;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.plugins.Plugin;
import org.acra.plugins.PluginLoader;
import org.acra.plugins.ServicePluginLoader;
import org.acra.sender.ReportSenderFactory;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The application object: it starts ACRA and OneSignal, keeps a handle to each screen, passes the
 * variant settings through and answers the AppConfig module flags and the POI-challenge look-ups.
 * VariantInfo and AppConfig fall back to the copies in State when the process was restarted.
 */
public class MyApplication extends Application {

	/**
	 * Static, so the static nested handler classes can log through it too.
	 */
	private static final Logger logger = Logger.getLogger(MyApplication.class);

	/**
	 * Placeholder; the real OneSignal app id is not part of the sources.
	 */
	public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

	/**
	 * Null until setVariantInfo is called; variantInfo() then falls back to State.
	 */
	private VariantInfo variantInfo;
	/**
	 * Null until setAppConfig is called; getAppConfig() then falls back to State.
	 */
	private AppConfig appConfig;

	/**
	 * Registry fields hold whatever instance was last passed to each setter; nothing here resets
	 * them.
	 */
	private AbstractLoginActivity abstractLoginActivity;
	private DynamicChallengesActivity dynamicChallengesActivity;
	private FriendSearchActivity friendSearchActivity;
	private GoalsActivity goalsActivity;
	private MessagesActivity messagesActivity;
	private MyAccountActivity myAccountActivity;
	private RankingsActivity rankingsActivity;
	private RecordActivity recordActivity;
	private RzaActivity rzaActivity;
	private SponsorsActivity sponsorsActivity;
	private TeamMembersActivity teamMembersActivity;
	private TeamRaceRankingActivity teamRaceRankingActivity;
	private TeamRacesActivity teamRacesActivity;
	private TimelineActivity timelineActivity;
	private WeatherActivity weatherActivity;


	@Override
	protected void attachBaseContext(Context base) {
		// attachBaseContext runs before onCreate, so ACRA is ready before the rest of the startup
		// code runs.
		super.attachBaseContext(base);
		// crash reports go to our own sender (ACRACustomReportSender)
		ACRA.init(this, new CoreConfigurationBuilder().withPluginLoader(new CustomSenderPluginLoader()));
	}


	@Override
	public void onCreate() {
		super.onCreate();
		logger.i("creating application");
		// BackendCaller reads OneSignal.getDeviceState(), which is null before this
		OneSignal.initWithContext(this);
		// The app id is set after initWithContext, and the opened-notification handler is set
		// after the app id.
		OneSignal.setAppId(ONESIGNAL_APP_ID);
		// The handler gets the Application as its context, which is why it must start activities
		// with FLAG_ACTIVITY_NEW_TASK.
		OneSignal.setNotificationOpenedHandler(new PushNotificationOpenedHandler(this));
	}


	/**
	 * ACRA's own plugins (collectors etc.) from the service files, plus our report sender factory.
	 */
	public static class CustomSenderPluginLoader implements PluginLoader {

		private static final long serialVersionUID = 1L;

		@Override
		public <T extends Plugin> List<T> load(Class<T> clazz) {
			// ServicePluginLoader's result is copied into a new list so the custom factory can be
			// added to it.
			List<T> plugins = new ArrayList<T>(new ServicePluginLoader().load(clazz));
			// The factory is added only when the requested type is one it can be cast to, for
			// example a report sender factory type; for other plugin types only the service
			// plugins are returned.
			if (clazz.isAssignableFrom(ACRACustomReportSenderFactory.class)) {
				plugins.add(clazz.cast(new ACRACustomReportSenderFactory()));
			}
			return plugins;
		}

		@Override
		public <T extends Plugin> List<T> loadEnabled(CoreConfiguration config, Class<T> clazz) {
			List<T> plugins = new ArrayList<T>();
			for (T plugin : load(clazz)) {
				// Each plugin, the custom factory included, is kept only if its own
				// enabled(config) check passes.
				if (plugin.enabled(config)) {
					plugins.add(plugin);
				}
			}
			return plugins;
		}
	}


	/**
	 * Opens PushNotificationInfoActivity with the notification's additional data as extras.
	 */
	public static class PushNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {

		/**
		 * The Application context from onCreate; it is not an Activity.
		 */
		private final Context context;

		public PushNotificationOpenedHandler(Context context) {
			this.context = context;
		}

		@Override
		public void notificationOpened(OSNotificationOpenedResult result) {
			OSNotification notification = result.getNotification();
			// May be null when the notification has no additional data; getString then returns
			// each fallback.
			JSONObject data = notification.getAdditionalData();
			logger.i("push notification was opened: " + data);
			Intent intent = new Intent(context, PushNotificationInfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Headline and text fall back to the notification's title and body when the data lacks
			// them.
			intent.putExtra("headline", getString(data, "headline", notification.getTitle()));
			intent.putExtra("text", getString(data, "text", notification.getBody()));
			// Keys missing from the data are still put, as null extras, so the receiving activity
			// gets null for them.
			for (String key : new String[] {"action", "actionButtonLabel", "moreInfoUrl", "actionUrl"}) {
				intent.putExtra(key, getString(data, key, null));
			}
			context.startActivity(intent);
		}

		private static String getString(JSONObject data, String key, String fallback) {
			// has() and isNull() together make both a missing key and an explicit JSON null give
			// the fallback; optString turns other values into strings, for example 5 becomes "5".
			return data != null && data.has(key) && !data.isNull(key) ? data.optString(key) : fallback;
		}
	}


	// activity registry

	public AbstractLoginActivity getAbstractLoginActivity() {
		// Each getter returns the instance last registered, or null if that screen never
		// registered; MyAccountActivity registers itself in onCreate.
		return abstractLoginActivity;
	}
	public void setAbstractLoginActivity(AbstractLoginActivity abstractLoginActivity) {
		this.abstractLoginActivity = abstractLoginActivity;
	}
	public DynamicChallengesActivity getDynamicChallengesActivity() {
		return dynamicChallengesActivity;
	}
	public void setDynamicChallengesActivity(DynamicChallengesActivity dynamicChallengesActivity) {
		this.dynamicChallengesActivity = dynamicChallengesActivity;
	}
	public FriendSearchActivity getFriendSearchActivity() {
		return friendSearchActivity;
	}
	public void setFriendSearchActivity(FriendSearchActivity friendSearchActivity) {
		this.friendSearchActivity = friendSearchActivity;
	}
	public GoalsActivity getGoalsActivity() {
		return goalsActivity;
	}
	public void setGoalsActivity(GoalsActivity goalsActivity) {
		this.goalsActivity = goalsActivity;
	}
	public MessagesActivity getMessagesActivity() {
		return messagesActivity;
	}
	public void setMessagesActivity(MessagesActivity messagesActivity) {
		this.messagesActivity = messagesActivity;
	}
	public MyAccountActivity getMyAccountActivity() {
		return myAccountActivity;
	}
	public void setMyAccountActivity(MyAccountActivity myAccountActivity) {
		this.myAccountActivity = myAccountActivity;
	}
	public RankingsActivity getRankingsActivity() {
		return rankingsActivity;
	}
	public void setRankingsActivity(RankingsActivity rankingsActivity) {
		this.rankingsActivity = rankingsActivity;
	}
	public RecordActivity getRecordActivity() {
		return recordActivity;
	}
	public void setRecordActivity(RecordActivity recordActivity) {
		this.recordActivity = recordActivity;
	}
	public RzaActivity getRzaActivity() {
		return rzaActivity;
	}
	public void setRzaActivity(RzaActivity rzaActivity) {
		this.rzaActivity = rzaActivity;
	}
	public SponsorsActivity getSponsorsActivity() {
		return sponsorsActivity;
	}
	public void setSponsorsActivity(SponsorsActivity sponsorsActivity) {
		this.sponsorsActivity = sponsorsActivity;
	}
	public TeamMembersActivity getTeamMembersActivity() {
		return teamMembersActivity;
	}
	public void setTeamMembersActivity(TeamMembersActivity teamMembersActivity) {
		this.teamMembersActivity = teamMembersActivity;
	}
	public TeamRaceRankingActivity getTeamRaceRankingActivity() {
		return teamRaceRankingActivity;
	}
	public void setTeamRaceRankingActivity(TeamRaceRankingActivity teamRaceRankingActivity) {
		this.teamRaceRankingActivity = teamRaceRankingActivity;
	}
	public TeamRacesActivity getTeamRacesActivity() {
		return teamRacesActivity;
	}
	public void setTeamRacesActivity(TeamRacesActivity teamRacesActivity) {
		this.teamRacesActivity = teamRacesActivity;
	}
	public TimelineActivity getTimelineActivity() {
		return timelineActivity;
	}
	public void setTimelineActivity(TimelineActivity timelineActivity) {
		this.timelineActivity = timelineActivity;
	}
	public WeatherActivity getWeatherActivity() {
		return weatherActivity;
	}
	public void setWeatherActivity(WeatherActivity weatherActivity) {
		this.weatherActivity = weatherActivity;
	}


	// variant settings

	public void setVariantInfo(VariantInfo variantInfo) {
		this.variantInfo = variantInfo;
	}

	/**
	 * After a process restart only the State (restored by StatePersister) still has it.
	 */
	private VariantInfo variantInfo() {
		// Every delegate below dereferences this result, so it requires the field or the State
		// copy to be set.
		return variantInfo != null ? variantInfo : StateHolder.getState().variantInfo;
	}

	/**
	 * The one-line delegates below pass their arguments through unchanged; the methods that take a
	 * Region leave it to VariantInfo to answer per region.
	 */
	public String getApiUrl(CallType type) { return variantInfo().getApiUrl(type); }
	public String getLogTag() { return variantInfo().getLogTag(); }
	public String getSignUpUrl() { return variantInfo().getSignUpUrl(); }
	public String getForgotPasswordUrl() { return variantInfo().getForgotPasswordUrl(); }
	public boolean goalMultiSelectionAllowed(Region region) { return variantInfo().goalMultiSelectionAllowed(region); }
	public int getAppNameStringId() { return variantInfo().getAppNameStringId(); }
	public int getLoginBackgroundResourceId() { return variantInfo().getLoginBackgroundResourceId(); }
	public int getDateEntryImgResourceId() { return variantInfo().getDateEntryImgResourceId(); }
	public int getKmEntryImgResourceId() { return variantInfo().getKmEntryImgResourceId(); }
	public int getVerticalMetersEntryImgResourceId() { return variantInfo().getVerticalMetersEntryImgResourceId(); }
	public int getLogoResourceId() { return variantInfo().getLogoResourceId(); }
	public Class<Activity> getMainActivityClass() { return variantInfo().getMainActivityClass(); }
	public boolean goalsOfFriendsEnabled(Region region) { return variantInfo().goalsOfFriendsEnabled(region); }
	public boolean weatherEnabled(Region region) { return variantInfo().weatherEnabled(region); }
	public boolean messagingEnabled(Region region) { return variantInfo().messagingEnabled(region); }
	public boolean targetGroupsAndRankingsEnabled(Region region) { return variantInfo().targetGroupsAndRankingsEnabled(region); }
	public boolean sponsorsPageEnabled(Region region) { return variantInfo().sponsorsPageEnabled(region); }
	public String getWhatIsARideToWorkInfoUrl(Region region) { return variantInfo().getWhatIsARideToWorkInfoUrl(region); }
	public int getNegativeBarColorResId(Region region) { return variantInfo().getNegativeBarColorResId(region); }
	public int getNeutralBarColorResId(Region region) { return variantInfo().getNeutralBarColorResId(region); }
	public int getPositiveBarColorResId(Region region) { return variantInfo().getPositiveBarColorResId(region); }
	public int getProgressBarLowerMarkerBgColorResId(Region region) { return variantInfo().getProgressBarLowerMarkerBgColorResId(region); }
	public int getProgressBarLowerMarkerTextColorResId(Region region) { return variantInfo().getProgressBarLowerMarkerTextColorResId(region); }
	public int getProgressBarUpperMarkerBgColorResId(Region region) { return variantInfo().getProgressBarUpperMarkerBgColorResId(region); }
	public int getProgressBarUpperMarkerBehindBgColorResId(Region region) { return variantInfo().getProgressBarUpperMarkerBehindBgColorResId(region); }
	public int getProgressBarUpperMarkerAheadBgColorResId(Region region) { return variantInfo().getProgressBarUpperMarkerAheadBgColorResId(region); }
	public int getProgressBarUpperMarkerTextColorResId(Region region) { return variantInfo().getProgressBarUpperMarkerTextColorResId(region); }
	public int getRzaLogoResourceId(Region region) { return variantInfo().getRzaLogoResourceId(region); }
	public int getRzaTitleStringId(Region region) { return variantInfo().getRzaTitleStringId(region); }
	public boolean extendedRzaModeEnabled() { return variantInfo().extendedRzaModeEnabled(); }
	public String getPOIDetailsUrl(String poiId, String poiName, boolean redeem) { return variantInfo().getPOIDetailsUrl(poiId, poiName, redeem); }
	public String getTeamraceMoreInfoPageUrl() { return variantInfo().getTeamraceMoreInfoPageUrl(); }
	public String getFriendshipRaceMoreInfoPageUrl() { return variantInfo().getFriendshipRaceMoreInfoPageUrl(); }
	public String getGoalsMoreInfoPageUrl() { return variantInfo().getGoalsMoreInfoPageUrl(); }
	public int getBackgroundColor() { return variantInfo().getBackgroundColor(); }
	public int getDarkerBackgroundColor() { return variantInfo().getDarkerBackgroundColor(); }
	public int getDefaultBackgroundResourceId() { return variantInfo().getDefaultBackgroundResourceId(); }
	public int getButtonBackgroundResourceId() { return variantInfo().getButtonBackgroundResourceId(); }
	public float getLoginScreenTopSpacerWeight() { return variantInfo().getLoginScreenTopSpacerWeight(); }
	public int getLoginScreenWidgetsTextColor() { return variantInfo().getLoginScreenWidgetsTextColor(); }
	/**
	 * MyAccountActivity.showTrophies uses this as the maximum number of trophy icons.
	 */
	public int getMaxUserTrophiesCount() { return variantInfo().getMaxUserTrophiesCount(); }


	// app config and module flags (the config is global, so the region is not consulted)

	public AppConfig getAppConfig() {
		// Same fallback as variantInfo(), but a missing config returns null here instead of
		// failing.
		return appConfig != null ? appConfig : StateHolder.getState().appConfig;
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	/**
	 * null when there is no config yet; every flag then reads false.
	 */
	private Modules modules() {
		AppConfig config = getAppConfig();
		// Config present but without modules also gives null.
		return config == null ? null : config.getModules();
	}

	public boolean gpsTrackingEnabled(Region region) {
		// Checked anew on every call, so a config set later through setAppConfig takes effect at
		// once.
		return modules() != null && modules().isTrackingEnabled();
	}
	public boolean dienstfahrtenEnabled(Region region) {
		return modules() != null && modules().isBusinesstripsEnabled();
	}
	public boolean friendRankingEnabled(Region region) {
		return modules() != null && modules().isFriendrankingEnabled();
	}
	public boolean teamRacesEnabled(Region region) {
		return modules() != null && modules().isTeamRacesEnabled();
	}
	public boolean goalsEnabled(Region region) {
		return modules() != null && modules().isGoalsEnabled();
	}
	public boolean trophiesEnabled(Region region) {
		return modules() != null && modules().isTrophiesEnabled();
	}
	public boolean weHaveAnActiveChallengeRightNow() {
		// No config means no active challenge.
		return getAppConfig() != null && getAppConfig().isChallengeActive();
	}


	// POI challenges (stored in State by Utilities.processPoiChallengesData)

	public List<POIChallenge> getPOIChallenges() {
		POIChallenge[] challenges = StateHolder.getState().poiChallengesConfig;
		// A new list on every call, empty when State has no challenges, so callers may change it
		// without touching State.
		return challenges == null ? new ArrayList<POIChallenge>() : new ArrayList<POIChallenge>(Arrays.asList(challenges));
	}

	private POIChallenge getPOIChallengeForId(int challengeId) {
		for (POIChallenge challenge : getPOIChallenges()) {
			// With duplicate ids the first challenge in config order wins.
			if (challenge.getId() == challengeId) {
				return challenge;
			}
		}
		return null;
	}

	private POIChallenge getPOIChallengeForType(POIType poiType) {
		for (POIChallenge challenge : getPOIChallenges()) {
			// A null type matches nothing, so the result is then null; otherwise the first
			// challenge of that type is returned.
			if (poiType != null && challenge.getPoiType() == poiType) {
				return challenge;
			}
		}
		return null;
	}

	public List<Integer> getPOIChallengeIdsForPoiType(POIType poiType) {
		List<Integer> ids = new ArrayList<Integer>();
		for (POIChallenge challenge : getPOIChallenges()) {
			// Collects every challenge of the type, in config order; a null type gives an empty
			// list.
			if (poiType != null && challenge.getPoiType() == poiType) {
				ids.add(challenge.getId());
			}
		}
		return ids;
	}

	public Integer getChallengeIdForPoiType(POIType poiType) {
		POIChallenge challenge = getPOIChallengeForType(poiType);
		// Boxed, so a missing challenge gives null instead of an id.
		return challenge == null ? null : challenge.getId();
	}

	public String getPOIChallengeNameForId(int challengeId) {
		POIChallenge challenge = getPOIChallengeForId(challengeId);
		return challenge == null ? null : challenge.getName();
	}

	public String getPOIChallengeNameForType(POIType poiType) {
		POIChallenge challenge = getPOIChallengeForType(poiType);
		return challenge == null ? null : challenge.getName();
	}

	public boolean poiChallengeEnabledForPoiType(POIType poiType, Region region) {
		// The region is not used; a type counts as enabled when the config has any challenge of
		// that type.
		return getPOIChallengeForType(poiType) != null;
	}

	public String getChallengeIconUrlForPOIType(POIType poiType) {
		POIChallenge challenge = getPOIChallengeForType(poiType);
		return challenge == null ? null : challenge.getIcon();
	}

	public RouteDetails getRouteDetailsForPOITypeChallengeIdAndRouteId(int challengeId, int routeId) {
		POIChallenge challenge = getPOIChallengeForId(challengeId);
		if (challenge != null && challenge.getRoutes() != null) {
			for (RouteDetails route : challenge.getRoutes()) {
				if (route.getId() == routeId) {
					return route;
				}
			}
		}
		// Reached both for an unknown challenge and for an unknown route; it logs and returns
		// null.
		logger.e("no route #" + routeId + " in POI challenge #" + challengeId);
		return null;
	}

	private List<Integer> getRouteIds(int challengeId) {
		// An unknown challenge or one without routes gives an empty list.
		List<Integer> routeIds = new ArrayList<Integer>();
		POIChallenge challenge = getPOIChallengeForId(challengeId);
		if (challenge != null && challenge.getRoutes() != null) {
			for (RouteDetails route : challenge.getRoutes()) {
				routeIds.add(route.getId());
			}
		}
		return routeIds;
	}

	public List<POIRoute> getAllPOICollectionData(POIType poiType, int challengeId, Application app, FileCache fileCache) {
		// poiType is not used; the data comes from the challenge's route ids alone, with null for
		// the last two arguments.
		return POIChallengeData.getDataOfAllRoutes(app, challengeId, getRouteIds(challengeId), fileCache, null, null);
	}

	public POIRoute getPOICollectionDataForRoute(POIType poiType, Application app, int challengeId, int routeId, FileCache fileCache) {
		// poiType is not used here either.
		return POIChallengeData.getDataOfRoute(app, challengeId, routeId, fileCache);
	}

	public List<String> getAllValidPOIIDsForPOITypeAndChallengeId(POIType poiType, int challengeId, Application app, FileCache fileCache) {
		return POIChallengeData.getAllValidPOIIDs(app, challengeId, getRouteIds(challengeId), fileCache);
	}

	/**
	 * Number of valid POIs of the challenge; uses (and fills) the list kept in State.
	 */
	public int getTotalPOICount(POIType poiType, int challengeId, Activity activity, Region region, FileCache fileCache) {
		State state = StateHolder.getState();
		// The map is created lazily, since a State without it may exist.
		if (state.allValidPOIIDsPerChallenge == null) {
			state.allValidPOIIDsPerChallenge = new HashMap<Integer, List<String>>();
		}
		List<String> validPOIIds = state.allValidPOIIDsPerChallenge.get(challengeId);
		// An empty list counts as not cached, so a challenge with no valid POIs is looked up again
		// on every call; a list of 40 ids is cached and later calls return 40 straight away.
		if (validPOIIds == null || validPOIIds.isEmpty()) {
			// Uses the activity's Application, not this one; region is not used.
			validPOIIds = getAllValidPOIIDsForPOITypeAndChallengeId(poiType, challengeId, activity.getApplication(), fileCache);
			state.allValidPOIIDsPerChallenge.put(challengeId, validPOIIds);
		}
		return validPOIIds.size();
	}

}
