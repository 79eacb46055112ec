package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * teams may be null or empty.
 */
public class RaceRankingResponseData {

    private String name;
    private Team[] teams;

    public String getName() {
        return name;
    }

    public Team[] getTeams() {
        return teams;
    }
}
