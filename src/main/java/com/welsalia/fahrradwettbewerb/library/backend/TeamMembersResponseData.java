/*
 * Read-only team name and members; getMembers returns the stored array, so callers check it for
 * null.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * members may be null or empty.
 */
public class TeamMembersResponseData {

    private String team_name;
    private Person[] members;

    public String getTeam_name() {
        return team_name;
    }

    public Person[] getMembers() {
        return members;
    }
}
