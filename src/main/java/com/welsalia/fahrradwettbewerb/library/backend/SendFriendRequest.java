/*
 * Request carrying S_Person, id_friend and secure. Each setter stores its value unchanged and each
 * getter returns it, with no validation.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class SendFriendRequest extends BaseRequest {

    /**
     * Both int fields read 0 when never set.
     */
    private int S_Person;
    private int id_friend;
    private String secure;

    public int getS_Person() {
        return S_Person;
    }

    public void setS_Person(int s_Person) {
        S_Person = s_Person;
    }

    public int getId_friend() {
        return id_friend;
    }

    public void setId_friend(int id_friend) {
        this.id_friend = id_friend;
    }

    public String getSecure() {
        return secure;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }
}
