package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * The city of an OpenWeatherMap forecast.
 */
public class OpenweathermapResponseCity {

    private String name;

    public String getName() {
        return name;
    }
}
