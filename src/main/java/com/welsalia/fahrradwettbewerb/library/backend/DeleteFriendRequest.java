/*
 * Request with the same three fields as ConfirmFriendRequest, S_Person, id_friend and secure, but
 * as its own BaseRequest subclass, so neither type can stand in for the other.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class DeleteFriendRequest extends BaseRequest {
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
