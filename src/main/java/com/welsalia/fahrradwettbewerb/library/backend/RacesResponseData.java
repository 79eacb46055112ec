/*
 * Holds an array of Race objects, which stays null until setRaces is called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RacesResponseData {
    private Race[] races;

    public Race[] getRaces(){
        return races;
    }
    public void setRaces(Race[] races){
        this.races = races;
    }
}
