/*
 * Request carrying an int S_Person and a secure string; S_Person is 0 and secure null until their
 * setters are called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class DynamicChallengesRequest extends BaseRequest {
    private int S_Person;
    private String secure;

    public int getS_Person() {
        return S_Person;
    }

    public void setS_Person(int s_Person) {
        S_Person = s_Person;
    }

    public String getSecure() {
        return secure;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }
}
