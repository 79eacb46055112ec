/*
 * One hit of a friend search; only status has a setter, so it alone can be updated in place once
 * the entry exists.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * status is one of Constants.FRIEND_STATUS_*, seen from the searching user.
 */
public class FriendSearchResultDataEntry {

    private int id;
    private String name;
    private String ort;
    private int status;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOrt() {
        return ort;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
