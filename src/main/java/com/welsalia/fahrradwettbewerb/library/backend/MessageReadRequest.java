/*
 * Holds a person number, a message id and a secure string for a message read request. The two ints
 * read 0 and the string reads null until their setters run, since nothing here initialises them.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class MessageReadRequest extends BaseRequest {

    private int S_Person;
    private int message_id;

    public int getS_Person() {
        return S_Person;
    }

    public void setS_Person(int s_person) {
        S_Person = s_person;
    }

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    private String secure;

    public String getSecure() {
        return secure;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }

}
