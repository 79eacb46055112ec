/*
 * Mutable holder for one point of interest: its id, display name, type string, optional value,
 * number, the route it belongs to and its coordinates, with no checks or logic beyond getters and
 * setters.
 */
package com.welsalia.fahrradwettbewerb.library;

/**
 * A point of interest on a POI route. id is Utilities.location2Id of its point.
 */
public class POI {

    private String id;
    private String name;
    private String type;
    /**
     * Boxed, so a POI can have no value at all (null).
     */
    private Float value;
    /**
     * Defaults to 0 when never set.
     */
    private int num;
    /**
     * Points back to the owning route; nothing here keeps it in step with the route's own list.
     */
    private POIRoute route;
    /**
     * Latitude and longitude default to 0.0 until set.
     */
    private double latitude;
    private double longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public POIRoute getRoute() {
        return route;
    }

    public void setRoute(POIRoute route) {
        this.route = route;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
