/*
 * Read-only sponsor name, image address and link; having no setters, it is filled only by
 * reflection such as JSON parsing.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * A sponsor with image and link.
 */
public class SponsorsDataEntry {

    private String name;
    private String img;
    private String url;

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getUrl() {
        return url;
    }
}
