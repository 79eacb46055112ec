package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Weather of a forecast item; icon is the OpenWeatherMap code, e.g. "01d".
 */
public class OpenweathermapResponseWeather {

    private String description;
    private String icon;

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }
}
