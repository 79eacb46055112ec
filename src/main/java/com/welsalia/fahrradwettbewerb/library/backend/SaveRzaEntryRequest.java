/*
 * Request for saving one entry: S_Person, a date string, an int rza_amount, an EintragAlsFahrt
 * flag and secure, all stored without checks.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class SaveRzaEntryRequest extends BaseRequest {

	private int S_Person;
	private String date;
	/**
	 * Primitive int, so an amount that is never set goes out as 0 rather than null.
	 */
	private int rza_amount;
	private boolean EintragAlsFahrt;
	private String secure;

	public int getS_Person() {
		return S_Person;
	}

	public void setS_Person(int s_Person) {
		S_Person = s_Person;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getRza_amount() {
		return rza_amount;
	}

	public void setRza_amount(int rza_amount) {
		this.rza_amount = rza_amount;
	}

	/**
	 * Reads the flag set by setEintragAlsFahrt; it has no get or is prefix.
	 */
	public boolean EintragAlsFahrt() {
		return EintragAlsFahrt;
	}

	public void setEintragAlsFahrt(boolean eintragAlsFahrt) {
		EintragAlsFahrt = eintragAlsFahrt;
	}

	public String getSecure() {
		return secure;
	}

	public void setSecure(String secure) {
		this.secure = secure;
	}
}
