/*
 * Holds one route of a POI challenge: id, name, description, distance, a display flag and pin icon
 * files. Route geometry and the route's POIs each come from either a resource id or a file.
 * getPOIs loads the POI list on first use from whichever POI source is set and caches it on the
 * object, so later calls skip reading and parsing.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Application;

import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class POIRoute {

	/**
	 * Boxed, so the id can be null when never set.
	 */
	private Integer id;
	private String name;
	private String description;
	private int geoJsonResId;
	/**
	 * Zero, the default, means no resource; getPOIs treats only values above zero as a resource.
	 */
	private int poisGeoJsonResId;
	private File geoJsonFile;
	private File poisGeoJsonFile;
	private File pinIconOnFile;
	private File pinIconOffFile;
	/**
	 * The list adapter hides the distance text when this is exactly zero.
	 */
	private float distance;
	private boolean displayRoute;
	private List<POI> pois;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	} 
	public int getGeoJsonResId() {
		return geoJsonResId;
	}
	public void setGeoJsonResId(int geoJsonResId) {
		this.geoJsonResId = geoJsonResId;
	}
	public int getPOIsGeoJsonResId() {
		return poisGeoJsonResId;
	}
	public void setPOIsGeoJsonResId(int resId) {
		this.poisGeoJsonResId = resId;
	}
	public File getGeoJsonFile() {
		return geoJsonFile;
	}
	public void setGeoJsonFile(File geoJsonFile) {
		this.geoJsonFile = geoJsonFile;
	}
	public File getPOIsGeoJsonFile() {
		return poisGeoJsonFile;
	}
	public void setPOIsGeoJsonFile(File geoJsonFile) {
		this.poisGeoJsonFile = geoJsonFile;
	}
	public File getPinIconOnFile() {
		return pinIconOnFile;
	}
	public void setPinIconOnFile(File pinIconOnFile) {
		this.pinIconOnFile = pinIconOnFile;
	}
	public File getPinIconOffFile() {
		return pinIconOffFile;
	}
	public void setPinIconOffFile(File pinIconOffFile) {
		this.pinIconOffFile = pinIconOffFile;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public boolean displayRoute() {
		return displayRoute;
	}
	public void setDisplayRoute(boolean displayRoute) {
		this.displayRoute = displayRoute;
	}
	
    /**
     * The resource id wins over the file when both are set, and app is used only on the resource
     * path. Once a list is cached, later calls return it whatever app is passed.
     */
    public List<POI> getPOIs(Application app) throws IOException, JSONException {
    	    	
    	if (pois != null) {
    		return pois;
    	}
    	
    	if (poisGeoJsonResId > 0) {
			pois = Utilities.getPOIsDataFromResource(poisGeoJsonResId, app, this);
		} else if (poisGeoJsonFile != null) {
			pois = Utilities.getPOIsDataFromJsonFile(poisGeoJsonFile, this);
		} else {
			// Nothing is cached on failure, so a later call tries again.
			throw new RuntimeException("neither POIs geojson resource ID nor file available");
		}

    	return pois;
    }
    

}
