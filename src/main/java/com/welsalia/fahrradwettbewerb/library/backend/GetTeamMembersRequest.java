/*
 * Request carrying three ints, S_Person, race_id and team_id, and a secure string. It has the
 * fields of GetRaceRankingRequest plus team_id, yet is a separate BaseRequest subclass, so neither
 * can stand in for the other; unset ints stay 0.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class GetTeamMembersRequest extends BaseRequest {
    private int S_Person;
    private int race_id;
    private int team_id;
    private String secure;

    public int getS_Person() {
        return S_Person;
    }

    public void setS_Person(int s_Person) {
        S_Person = s_Person;
    }

    public int getRace_id() {
        return race_id;
    }

    public void setRace_id(int race_id) {
        this.race_id = race_id;
    }

    public int getTeam_id() {
        return team_id;
    }

    public void setTeam_id(int team_id) {
        this.team_id = team_id;
    }

    public String getSecure() {
        return secure;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }
}
