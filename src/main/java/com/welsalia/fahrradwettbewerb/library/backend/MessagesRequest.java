/*
 * Holds the person number and the secure string for a message list request. S_Person reads 0 and
 * secure reads null until their setters run.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class MessagesRequest extends BaseRequest {

    private int S_Person;

    public int getS_Person() {
        return S_Person;
    }

    public void setS_Person(int s_person) {
        S_Person = s_person;
    }

    private String secure;

    public String getSecure() {
        return secure;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }
}
