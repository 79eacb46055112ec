package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Wind of a forecast item. The app reads none of its values.
 */
public class OpenweathermapResponseWind {
}
