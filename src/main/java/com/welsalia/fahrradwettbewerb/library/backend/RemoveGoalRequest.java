/*
 * Request holding S_Person, S_Ziel and secure as plain fields. The setters store values without
 * any checks, and the getters return them exactly as stored.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RemoveGoalRequest extends BaseRequest {
    /**
     * Both int fields read 0 until they are set.
     */
    private int S_Person;
    private int S_Ziel;
    private String secure;

    public int getS_Person() {
        return S_Person;
    }

    public void setS_Person(int s_Person) {
        S_Person = s_Person;
    }

    public int getS_Ziel() {
        return S_Ziel;
    }

    public void setS_Ziel(int s_Ziel) {
        S_Ziel = s_Ziel;
    }

    public String getSecure() {
        return secure;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }
}
