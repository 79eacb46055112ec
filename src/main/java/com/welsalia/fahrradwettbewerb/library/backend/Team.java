/*
 * Serializable team record: an id, a name, a float team_km_total, an int team_rank, and the
 * user_is_member and show_members flags, each with a plain accessor pair.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

/**
 * It declares no serialVersionUID, so Java serialization derives one from the class's structure,
 * and changing its members changes that identifier.
 */
public class Team implements Serializable {

    private int team_id;
    private String team_name;
    private float team_km_total;
    private int team_rank;
    /**
     * Both flags default to false when unset.
     */
    private boolean user_is_member;
    private boolean show_members;

    public int getTeam_id() {
        return team_id;
    }
    public void setTeam_id(int team_id) {
        this.team_id = team_id;
    }
    public String getTeam_name() {
        return team_name;
    }
    public void setTeam_name(String team_name) {
        this.team_name = team_name;
    }
    public float getTeam_km_total() {
        return team_km_total;
    }
    public void setTeam_km_total(float team_km_total) {
        this.team_km_total = team_km_total;
    }
    public int getTeam_rank() {
        return team_rank;
    }
    public void setTeam_rank(int team_rank) {
        this.team_rank = team_rank;
    }
    /**
     * Reads user_is_member under the field's own name, without a get or is prefix.
     */
    public boolean user_is_member() {
        return user_is_member;
    }
    public void setUser_is_member(boolean user_is_member) {
        this.user_is_member = user_is_member;
    }
    public boolean isShow_members() {
        return show_members;
    }
    public void setShow_members(boolean show_members) {
        this.show_members = show_members;
    }
}
