/*
 * Describes one entry of a weather list: a long dt, a string dt_txt, a main object, an array of
 * weather objects and a wind object. It extends BaseResponse, so each entry also has whatever that
 * base type declares. Every field is only stored and returned, and nothing here checks that dt and
 * dt_txt agree.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class OpenweathermapResponseListItem extends BaseResponse {

    private long dt;

    private String dt_txt;

    private OpenweathermapResponseMain main;

    /**
     * An array, so one entry can hold several weather objects; it is null until setWeather runs.
     */
    private OpenweathermapResponseWeather[] weather;

    private OpenweathermapResponseWind wind;

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public String getDt_txt() {
        return dt_txt;
    }

    public void setDt_txt(String dt_txt) {
        this.dt_txt = dt_txt;
    }

    public OpenweathermapResponseMain getMain() {
        return main;
    }

    public void setMain(OpenweathermapResponseMain main) {
        this.main = main;
    }

    public OpenweathermapResponseWeather[] getWeather() {
        return weather;
    }

    public void setWeather(OpenweathermapResponseWeather[] weather) {
        this.weather = weather;
    }

    public OpenweathermapResponseWind getWind() {
        return wind;
    }

    public void setWind(OpenweathermapResponseWind wind) {
        this.wind = wind;
    }
}
