/*
 * Request carrying two ints, S_Person and S_Aktion, plus a secure string; each is stored exactly
 * as given, with 0 or null until set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class GetFoundPOIsRequest extends BaseRequest {
	private int S_Person;
	private int S_Aktion;
	private String secure;

	public int getS_Person() {
		return S_Person;
	}
	public void setS_Person(int s_Person) {
		S_Person = s_Person;
	}
	public int getS_Aktion() {
		return S_Aktion;
	}
	public void setS_Aktion(int s_Aktion) {
		S_Aktion = s_Aktion;
	}
	public String getSecure() {
		return secure;
	}
	public void setSecure(String secure) {
		this.secure = secure;
	}
	
	
}
