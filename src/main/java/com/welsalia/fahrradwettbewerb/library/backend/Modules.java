/*
 * Stores on/off flags for ten features: goals, trophies, tracking, businesstrips, teams, friends,
 * challenges, sponsors, friendranking and teamraces. Each flag is a primitive boolean with its own
 * getter and setter, and no flag depends on another. Every flag starts false, so a freshly built
 * instance reports all features off until its setters run. The class is Serializable, so a whole
 * instance can be written out and read back.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class Modules implements Serializable {

    /**
     * Java serialization checks this number when reading an instance back; changing it makes
     * previously written Modules objects fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -1668502300739222769L;

    private boolean goals;

    /**
     * Read methods are named isXxxEnabled, or hasSponsors, while write methods use the bare field
     * name, so setGoals pairs with isGoalsEnabled.
     */
    public boolean isGoalsEnabled() {
        return goals;
    }

    public void setGoals(boolean goals) {
        this.goals = goals;
    }

    private boolean trophies;

    public boolean isTrophiesEnabled() {
        return trophies;
    }

    public void setTrophies(boolean trophies) {
        this.trophies = trophies;
    }

    private boolean tracking;

    public boolean isTrackingEnabled() {
        return tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    private boolean businesstrips;

    public boolean isBusinesstripsEnabled() {
        return businesstrips;
    }

    public void setBusinesstrips(boolean businesstrips) {
        this.businesstrips = businesstrips;
    }

    private boolean teams;

    public boolean isTeamsEnabled() {
        return teams;
    }

    public void setTeams(boolean teams) {
        this.teams = teams;
    }

    private boolean friends;

    /**
     * The friends flag is read through isFriendSearchEnabled, not through a getter named after the
     * field.
     */
    public boolean isFriendSearchEnabled() {
        return friends;
    }

    public void setFriends(boolean friends) {
        this.friends = friends;
    }

    private boolean challenges;

    public boolean isChallengesEnabled() {
        return challenges;
    }

    public void setChallenges(boolean challenges) {
        this.challenges = challenges;
    }

    private boolean sponsors;

    public boolean hasSponsors() {
        return sponsors;
    }

    public void setSponsors(boolean sponsors) {
        this.sponsors = sponsors;
    }

    private boolean friendranking;

    /**
     * Reads the friendranking flag written by setFriendranking; it is false if that setter never
     * ran.
     */
    public boolean isFriendrankingEnabled()
    {
        return friendranking;
    }

    public void setFriendranking(boolean friendranking) {
        this.friendranking = friendranking;
    }

    private boolean teamraces;

    public boolean isTeamRacesEnabled()
    {
        return teamraces;
    }

    public void setTeamraces(boolean teamraces) {
        this.teamraces = teamraces;
    }
}
