/*
 * Adds an S_Person int and a secure string to the BaseRequest fields, each behind a pass-through
 * getter and setter; secure stays null and S_Person 0 until set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * POJO for a goals request.
 *
 */
public class GoalsRequest extends BaseRequest {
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
