/*
 * Serializable value object for a route: an int id, a name, icon and pin_icon_on/pin_icon_off
 * strings, pois_json_url and route_json_url strings, and a display_route flag. Each instance field
 * has a plain get or is accessor and a setter, and none of them performs checks or conversion.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class RouteDetails implements Serializable {
	/**
	 * Java serialization matches this constant when reading a stream, so instances written before
	 * a compatible field change still load; changing the value makes previously serialized
	 * instances fail to deserialize.
	 */
	private static final long serialVersionUID = -6925307072613299120L;
	
	private int id;
	private String name;                
	private String icon;
    private String pin_icon_on;
    private String pin_icon_off;
    private String pois_json_url;
    private String route_json_url;
    /**
     * Defaults to false when never set.
     */
    private boolean display_route;
    
    
    /**
     * Public no-argument constructor that leaves every field at its default: 0, null or false.
     */
    public RouteDetails() {
    	super();
    }
    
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
	public String getPin_icon_on() {
        return pin_icon_on;
    }
    public void setPin_icon_on(String pin_icon_on) {
        this.pin_icon_on = pin_icon_on;
    }
    public String getPin_icon_off() {
        return pin_icon_off;
    }
    public void setPin_icon_off(String pin_icon_off) {
        this.pin_icon_off = pin_icon_off;
    }
    public String getPois_json_url() {
        return pois_json_url;
    }
    public void setPois_json_url(String pois_json_url) {
        this.pois_json_url = pois_json_url;
    }
    public String getRoute_json_url() {
        return route_json_url;
    }
    public void setRoute_json_url(String route_json_url) {
        this.route_json_url = route_json_url;
    }
    public boolean isDisplay_route() {
        return display_route;
    }
    public void setDisplay_route(boolean display_route) {
        this.display_route = display_route;
    }
}
