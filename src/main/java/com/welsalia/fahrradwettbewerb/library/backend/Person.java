package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * A member of a team with the km ridden in the race.
 */
public class Person {

    private String person_name;
    private float person_km;

    public String getPerson_name() {
        return person_name;
    }

    public float getPerson_km() {
        return person_km;
    }
}
