/*
 * Describes one drawer row: a title, an icon given either as a drawable resource id or as a file,
 * and what choosing the row does. That is either an activity class to start or one of four action
 * flags: settings, my challenges, logout or weather service. Each of the three constructors fills
 * one kind: plain activity entries, POI challenge entries with an icon file, challenge id and POI
 * type, and action entries. DrawerMenuAdapter reads the resource id first and treats 0 as no
 * resource, then falls back to the file.
 */
package com.welsalia.fahrradwettbewerb.library;

import java.io.File;

public class DrawerMenuEntry {
    private String title;
    private String subTitle;
    /**
     * 0 means no resource; the challenge constructor sets it to 0 so that the file icon is used.
     */
    private int imageResourceId;
    private File imageFile;
    private Class<?> activityToStart;
    private boolean viewSettingsPage;
    private boolean viewMyChallengesPage;
    private boolean performLogout;
    private boolean viewWeatherServicePage;

    /**
     * Both fields stay null for entries made by the two non-challenge constructors.
     */
    private Integer challengeId; // only for challenges
    private POIType poiType; // only for challenges
    /**
     * Boxed so that null can mean leave the row background unchanged.
     */
    private Integer backgroundColor;

    /**
     * The weather-service flag is not assigned here and keeps its default of false.
     */
    public DrawerMenuEntry(String title, int imageResourceId, Class<?> activityToStart) {
        this.title = title;
        this.imageResourceId = imageResourceId;
        this.imageFile = null;
        this.activityToStart = activityToStart;
        this.viewSettingsPage = false;
        this.viewMyChallengesPage = false;
        this.performLogout = false;
    }

    /**
     * imageFile may be null when the icon could not be fetched; the adapter then clears the row's
     * icon.
     */
    public DrawerMenuEntry(String title, File imageFile, Class<?> activityToStart, Integer challengeId, POIType poiType) {
        this.title = title;
        this.imageResourceId = 0;
        this.imageFile = imageFile;
        this.activityToStart = activityToStart;
        this.challengeId = challengeId;
        this.poiType = poiType;
        this.viewSettingsPage = false;
        this.viewMyChallengesPage = false;
        this.performLogout = false;
    }

    /**
     * For these action entries DrawerMenuAdapter passes a null activity class and sets exactly one
     * flag to true. The argument order puts settings, logout and weather service before my
     * challenges.
     */
    public DrawerMenuEntry(String title, int imageResourceId, Class<?> activityToStart, boolean viewSettingsPage, boolean performLogout, boolean viewWeatherServicePage, boolean viewMyChallengesPage) {
        this.title = title;
        this.imageResourceId = imageResourceId;
        this.imageFile = null;
        this.activityToStart = activityToStart;
        this.viewSettingsPage = viewSettingsPage;
        this.viewMyChallengesPage = viewMyChallengesPage;
        this.performLogout = performLogout;
        this.viewWeatherServicePage = viewWeatherServicePage;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) { this.title = title; }

    /**
     * Returned as CharSequence although it is stored and set as a String.
     */
    public CharSequence getSubTitle() {
        return subTitle;
    }
    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }
    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public File getImageFile() {
        return imageFile;
    }
    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public Class<?> getActivityToStart() {
        return activityToStart;
    }
    public void setActivityToStart(Class<?> activityToStart) {
        this.activityToStart = activityToStart;
    }

    public Integer getChallengeId() {
        return challengeId;
    }
    public void setChallengeId(Integer challengeId) {
        this.challengeId = challengeId;
    }

    public POIType getPoiType() {
        return poiType;
    }
    public void setPoiType(POIType poiType) {
        this.poiType = poiType;
    }

    public boolean viewSettingsPage() {
        return viewSettingsPage;
    }

    public boolean viewMyChallengesPage() {
        return viewMyChallengesPage;
    }

    public boolean isPerformLogout() {
        return performLogout;
    }

    public boolean viewWeatherServicePage() {
        return viewWeatherServicePage;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }
    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
