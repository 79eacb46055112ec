/*
 * Holds a weather reply as a city object and an array of list items. It also has a refresh flag
 * with the same name and accessors as the one on OpenweathermapRequest, and that flag defaults to
 * false.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class OpenweathermapResponse extends BaseResponse {

    /**
     * city stays null until set.
     */
    private OpenweathermapResponseCity city;

    public OpenweathermapResponseCity getCity() {
        return city;
    }

    public void setCity(OpenweathermapResponseCity city) {
        this.city = city;
    }

    /**
     * Each element is an OpenweathermapResponseListItem; the array stays null until setList runs.
     */
    private OpenweathermapResponseListItem[] list;

    /**
     * Returns the stored array itself rather than a copy.
     */
    public OpenweathermapResponseListItem[] getList() {
        return list;
    }

    public void setList(OpenweathermapResponseListItem[] list) {
        this.list = list;
    }

    // --- system requirements ---

    private boolean systemTriesToRefreshLocation;

    public void setSystemTriesToRefreshLocation(boolean newValue) {
        systemTriesToRefreshLocation = newValue;
    }

    public boolean getSystemTriesToRefreshLocation() {
        return systemTriesToRefreshLocation;
    }

}
