package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * The weather service shown as an extra drawer entry.
 */
public class WeatherTool {

    private String name;
    private String link;

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
