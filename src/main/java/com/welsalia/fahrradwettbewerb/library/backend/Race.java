package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

/**
 * A team race. type "free" marks a free team race, any other value a challenge race.
 */
public class Race implements Serializable {

    private static final long serialVersionUID = 2829352306380373280L;

    private int race_id;
    private String name;
    private String type;
    private Team[] teams;

    public int getRace_id() {
        return race_id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Team[] getTeams() {
        return teams;
    }
}
