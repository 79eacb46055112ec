/*
 * Carries an Android Location for a weather lookup, plus a flag recording whether the system is
 * trying to refresh that location. The location stays null and the flag stays false until they are
 * set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import android.location.Location;

public class OpenweathermapRequest extends BaseRequest {

    private Location location;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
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
