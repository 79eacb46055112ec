/*
 * Request with an int S_Person, three search strings find_email, find_vorname and find_nachname,
 * and a secure string, each stored exactly as given.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class FriendSearchRequest extends BaseRequest{
	private int S_Person;
	/**
	 * No setter trims or checks these strings; any of the three may be null or empty, and nothing
	 * here requires at least one to be set.
	 */
	private String find_email;
	private String find_vorname;
	private String find_nachname;
	private String secure;
	public int getS_Person() {
		return S_Person;
	}
	public void setS_Person(int s_Person) {
		S_Person = s_Person;
	}
	public String getFind_email() {
		return find_email;
	}
	public void setFind_email(String find_email) {
		this.find_email = find_email;
	}
	public String getFind_vorname() {
		return find_vorname;
	}
	public void setFind_vorname(String find_vorname) {
		this.find_vorname = find_vorname;
	}
	public String getFind_nachname() {
		return find_nachname;
	}
	public void setFind_nachname(String find_nachname) {
		this.find_nachname = find_nachname;
	}
	public String getSecure() {
		return secure;
	}
	public void setSecure(String secure) {
		this.secure = secure;
	}
	
}
