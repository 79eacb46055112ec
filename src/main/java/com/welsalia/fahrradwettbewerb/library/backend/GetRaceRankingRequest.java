/*
 * Request carrying S_Person, race_id and a secure string; both ints default to 0, so a request
 * whose race_id was never set still carries 0.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class GetRaceRankingRequest extends BaseRequest {
    private int S_Person;
    private int race_id;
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

    public String getSecure() {
        return secure;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }
}
