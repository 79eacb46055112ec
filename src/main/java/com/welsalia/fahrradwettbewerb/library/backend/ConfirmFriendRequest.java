/*
 * Request carrying S_Person, id_friend and a secure string; both ints default to 0 and secure to
 * null, and no setter checks its argument.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class ConfirmFriendRequest extends BaseRequest {
	private int S_Person;
    private int id_friend;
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
    public int getId_friend() {
        return id_friend;
    }
    public void setId_friend(int id_friend) {
        this.id_friend = id_friend;
    }
	
	
}
