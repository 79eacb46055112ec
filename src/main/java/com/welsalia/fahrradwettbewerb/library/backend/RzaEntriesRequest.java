/*
 * Request carrying S_Person and secure, both stored and returned as given; S_Person defaults to 0.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RzaEntriesRequest extends BaseRequest {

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
