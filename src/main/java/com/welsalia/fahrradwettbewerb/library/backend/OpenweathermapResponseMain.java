package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Main values of a forecast item; temp in degrees Celsius.
 */
public class OpenweathermapResponseMain {

    private float temp;

    public float getTemp() {
        return temp;
    }
}
