/*
 * Sets out the settings one app variant supplies: backend URLs chosen by CallType, sign-up and
 * password pages, a log tag, and resource ids for strings, images and colours. Feature switches,
 * progress-bar colours and some info pages take a Region, so one variant can behave differently
 * per region. Extending Serializable lets an implementation be written with Java serialization, as
 * long as its own fields are serializable too.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;

import com.welsalia.fahrradwettbewerb.library.backend.CallType;

import java.io.Serializable;

public interface VariantInfo extends Serializable {

    String getApiUrl(CallType type);
    String getLogTag();
    String getSignUpUrl();
    String getForgotPasswordUrl();
    /**
     * Region-dependent, like the feature switches further down, so the same variant may allow
     * several goals in one region and only one in another.
     */
    boolean goalMultiSelectionAllowed(Region region);
    int getAppNameStringId();
    int getLoginBackgroundResourceId();
    int getDateEntryImgResourceId();
    int getKmEntryImgResourceId();
    int getVerticalMetersEntryImgResourceId();
    int getLogoResourceId();
    /**
     * The type is Class<Activity>, not a wildcard, so an implementation has to cast its own
     * activity class to fit.
     */
    Class<Activity> getMainActivityClass();

    boolean goalsOfFriendsEnabled(Region region);
    boolean weatherEnabled(Region region);
    boolean messagingEnabled(Region region);
    boolean targetGroupsAndRankingsEnabled(Region region);
    boolean sponsorsPageEnabled(Region region);

    String getWhatIsARideToWorkInfoUrl(Region region);
    int getNegativeBarColorResId(Region region);
    int getNeutralBarColorResId(Region region);
    int getPositiveBarColorResId(Region region);
    int getProgressBarLowerMarkerBgColorResId(Region region);
    int getProgressBarLowerMarkerTextColorResId(Region region);
    int getProgressBarUpperMarkerBgColorResId(Region region);
    int getProgressBarUpperMarkerBehindBgColorResId(Region region);
    int getProgressBarUpperMarkerAheadBgColorResId(Region region);
    int getProgressBarUpperMarkerTextColorResId(Region region);
    int getRzaLogoResourceId(Region region);
    int getRzaTitleStringId(Region region);
    /**
     * Unlike the other Rza getters, this switch takes no Region and applies to the whole variant.
     */
    boolean extendedRzaModeEnabled();
    String getPOIDetailsUrl(String poiId, String poiName, boolean redeem);

    String getTeamraceMoreInfoPageUrl();
    String getFriendshipRaceMoreInfoPageUrl();
    String getGoalsMoreInfoPageUrl();

    int getBackgroundColor();
    int getDarkerBackgroundColor();
    int getDefaultBackgroundResourceId();
    int getButtonBackgroundResourceId();
    float getLoginScreenTopSpacerWeight();
    int getLoginScreenWidgetsTextColor();

    /**
     * Upper bound on the trophies kept per user, chosen by each variant.
     */
    int getMaxUserTrophiesCount();
    
}
