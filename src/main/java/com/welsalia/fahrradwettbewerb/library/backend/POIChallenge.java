/*
 * Describes one POI collecting challenge kept in the serialized State: names, icons, routes and
 * level thresholds. The array getters hand out the stored arrays themselves, so changing an
 * element changes this challenge. Utilities counts how many entries of levels a found count
 * reaches, e.g. levels {5, 10, 20} and 12 finds give level 2, shown with level_icons[2].
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import com.welsalia.fahrradwettbewerb.library.POIType;
import java.io.Serializable;

/**
 * A POI collecting challenge. levels[i] is the found count needed for level i+1 (ascending);
 * level_icons[i] is the icon for level i, index 0 = not reached. poiType is null for unknown types.
 */
public class POIChallenge implements Serializable {

    private static final long serialVersionUID = -2680924156960191753L;

    private int id;
    private String name;
    private String icon;
    private POIType poiType;
    private String poi_name_singular;
    private String poi_name_plural;
    private RouteDetails[] routes;
    /**
     * Must be ascending for the count of reached entries to equal the highest level reached; a
     * null array gives level 0 for any count.
     */
    private int[] levels;
    /**
     * Needs one more entry than levels for every level to have its own icon; missing entries fall
     * back to the coin star.
     */
    private String[] level_icons;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public POIType getPoiType() {
        return poiType;
    }

    public void setPoiType(POIType poiType) {
        this.poiType = poiType;
    }

    public String getPoi_name_singular() {
        return poi_name_singular;
    }

    public void setPoi_name_singular(String poi_name_singular) {
        this.poi_name_singular = poi_name_singular;
    }

    public String getPoi_name_plural() {
        return poi_name_plural;
    }

    public void setPoi_name_plural(String poi_name_plural) {
        this.poi_name_plural = poi_name_plural;
    }

    public RouteDetails[] getRoutes() {
        return routes;
    }

    public void setRoutes(RouteDetails[] routes) {
        this.routes = routes;
    }

    public int[] getLevels() {
        return levels;
    }

    public void setLevels(int[] levels) {
        this.levels = levels;
    }

    public String[] getLevel_icons() {
        return level_icons;
    }

    public void setLevel_icons(String[] level_icons) {
        this.level_icons = level_icons;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
