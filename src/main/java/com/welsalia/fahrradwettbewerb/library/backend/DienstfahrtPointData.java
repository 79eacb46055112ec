/*
 * Write-only description of one end of a business trip: values go in through setters and, with no
 * getters, leave only through reflection such as JSON serialization.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Start or end point of a business trip, sent as JSON inside RecordRequest.
 */
public class DienstfahrtPointData {

    private String location;
    private String timestamp;
    /**
     * Unset coordinates stay 0.0, which cannot be told apart from a real point at 0,0.
     */
    private double latitude;
    private double longitude;
    private boolean modified;

    public void setLocation(String location) {
        this.location = location;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
