/*
 * Fixed configuration for this app variant: resource ids, colors, log tag, feature switches and
 * web addresses. Every URL method joins a base address with a fixed path. The base is the test
 * domain when BuildConfig.DEBUG is true and the live domain otherwise. Methods taking a Region
 * ignore it and return the same value for all regions.
 */
package com.welsalia.fahrradwettbewerb.tirol;

import com.welsalia.fahrradwettbewerb.library.Constants;
import com.welsalia.fahrradwettbewerb.library.Region;
import com.welsalia.fahrradwettbewerb.library.VariantInfo;
import com.welsalia.fahrradwettbewerb.library.backend.CallType;
import com.welsalia.fahrradwettbewerb.library.util.Logger;

public class ThisVariantInfo implements VariantInfo {

	/**
	 * Instances are stored inside the serialized State. Changing this value makes stored states
	 * fail to load with InvalidClassException, which StatePersister answers by resetting to an
	 * empty State.
	 */
	private static final long serialVersionUID = 6680263475886625374L;

	private static final String PROTOCOL_AND_DOMAIN_TEST = "https://cycling-contest-test.example";
	private static final String PROTOCOL_AND_DOMAIN_LIVE = "https://cycling-contest.example";

	private static final Logger logger = Logger.getLogger(ThisVariantInfo.class);


	@Override
	public int getAppNameStringId() {
		return R.string.appName;
	}

	@Override
	public int getLogoResourceId() {
		return R.drawable.logo;
	}

	@Override
	public int getBackgroundColor() {
		// These colors are packed ARGB ints with full alpha, not resource ids.
		return 0xff404040;
	}

	@Override
	public int getDarkerBackgroundColor() {
		return 0xff202020;
	}

	@Override
	public String getLogTag() {
		return "FahrradwettbewerbTirol";
	}

	@Override
	public String getApiUrl(CallType callType) {
		// The call type only picks the sub path: the result is the base, then "/dashboard/api/",
		// then whatever Constants.getApiSubUrl returns for that call type.
		return getProtocolAndDomain() + "/dashboard/api/" + Constants.getApiSubUrl(callType);
	}

	@Override
	public String getSignUpUrl() {
		return getProtocolAndDomain() + "/dashboard/app/register";
	}

	@Override
	public String getForgotPasswordUrl() {
		return getProtocolAndDomain() + "/dashboard/app/password/reset/";
	}

	@Override
	public String getFriendshipRaceMoreInfoPageUrl() {
		return getProtocolAndDomain() + "/dashboard/friends/helptext";
	}

	@Override
	public String getTeamraceMoreInfoPageUrl() {
		return getProtocolAndDomain() + "/dashboard/teams/helptext";
	}

	@Override
	public String getGoalsMoreInfoPageUrl() {
		return getProtocolAndDomain() + "/dashboard/goals/helptext";
	}

	@Override
	public String getWhatIsARideToWorkInfoUrl(Region region) {
		// Region is ignored, so every region gets the same help page.
		return getProtocolAndDomain() + "/dashboard/rides/businessride/helptext";
	}

	@Override
	public String getPOIDetailsUrl(String poiId, String poiName, boolean redeem) {
		// poiId "a", poiName "b", redeem true gives ".../dashboard/app/poidetail/a/b/found". The
		// values are inserted without escaping.
		return getProtocolAndDomain() + "/dashboard/app/poidetail/" + poiId + "/" + poiName + (redeem ? "/found" : "");
	}

	/**
	 * The base is picked on each call from the compile-time DEBUG flag, so debug and release
	 * builds reach different servers with no other change.
	 */
	private String getProtocolAndDomain() {
		String protocolAndDomain = PROTOCOL_AND_DOMAIN_LIVE;
		if (BuildConfig.DEBUG) {
			protocolAndDomain = PROTOCOL_AND_DOMAIN_TEST;
		}
		return protocolAndDomain;
	}

	@Override
	public Class getMainActivityClass() {
		return MainActivity.class;
	}

	@Override
	public int getDefaultBackgroundResourceId() {
		return R.drawable.default_bg;
	}

	@Override
	public float getLoginScreenTopSpacerWeight() {
		return 28;
	}

	@Override
	public int getLoginBackgroundResourceId() {
		return R.drawable.login_bg;
	}

	@Override
	public int getButtonBackgroundResourceId() {
		return R.drawable.switch_button;
	}

	@Override
	public int getLoginScreenWidgetsTextColor() {
		return 0xff202020;
	}

	@Override
	public int getDateEntryImgResourceId() {
		return R.drawable.icon_entry_calendar;
	}

	@Override
	public int getKmEntryImgResourceId() {
		return R.drawable.icon_entry_bike;
	}

	@Override
	public int getRzaLogoResourceId(Region region) {
		return R.drawable.rza_logo;
	}

	@Override
	public boolean extendedRzaModeEnabled() {
		return false;
	}

	@Override
	public int getRzaTitleStringId(Region region) {
		return R.string.rzaTabHeader;
	}

	@Override
	public int getVerticalMetersEntryImgResourceId() {
		return R.drawable.icon_entry_vertical_meters;
	}

	@Override
	public boolean targetGroupsAndRankingsEnabled(Region region) {
		return true;
	}

	@Override
	public boolean messagingEnabled(Region region) {
		return false;
	}

	@Override
	public boolean sponsorsPageEnabled(Region region) {
		return true;
	}

	@Override
	public boolean weatherEnabled(Region region) {
		return false;
	}

	@Override
	public boolean goalMultiSelectionAllowed(Region region) {
		return true;
	}

	@Override
	public boolean goalsOfFriendsEnabled(Region region) {
		return false;
	}

	@Override
	public int getProgressBarUpperMarkerBgColorResId(Region region) {
		// Every progress bar marker color method returns 0, which is not a valid Android resource
		// id, instead of a color resource.
		return 0;
	}

	@Override
	public int getProgressBarUpperMarkerAheadBgColorResId(Region region) {
		return 0;
	}

	@Override
	public int getProgressBarUpperMarkerBehindBgColorResId(Region region) {
		return 0;
	}

	@Override
	public int getProgressBarLowerMarkerBgColorResId(Region region) {
		return 0;
	}

	@Override
	public int getProgressBarUpperMarkerTextColorResId(Region region) {
		return 0;
	}

	@Override
	public int getProgressBarLowerMarkerTextColorResId(Region region) {
		return 0;
	}

	@Override
	public int getMaxUserTrophiesCount() {
		return 8;
	}

	@Override
	public int getPositiveBarColorResId(Region region) {
		// Unlike the progress bar markers, the bar colors are real color resources.
		return R.color.positive;
	}

	@Override
	public int getNegativeBarColorResId(Region region) {
		return R.color.negative;
	}

	@Override
	public int getNeutralBarColorResId(Region region) {
		return R.color.neutral;
	}
}
