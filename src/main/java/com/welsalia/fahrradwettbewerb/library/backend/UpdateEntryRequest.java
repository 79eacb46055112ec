/*
 * Request carrying three ints (S_Person, S_Fahrt, S_Rad), a date string, a boxed value,
 * Hoehenmeter and rza_amount, plus userInfo and secure. All of its accessors store and return
 * fields unchanged, with no checks.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class UpdateEntryRequest extends BaseRequest {

	private int S_Person;
	private int S_Fahrt;
	private int S_Rad;
	private String date;
	/**
	 * Boxed, like Hoehenmeter and rza_amount, so each can be left null, whereas the int fields
	 * read 0 when unset.
	 */
	private Float value;
	/**
	 * Integer here, while TimelineEvent holds Hoehenmeter as a Float.
	 */
	private Integer Hoehenmeter;
	private Integer rza_amount;
	private String secure;
    private String userInfo;

    public int getS_Person() {
		return S_Person;
	}

	public void setS_Person(int s_Person) {
		S_Person = s_Person;
	}

	public int getS_Rad() {
		return S_Rad;
	}

	public void setS_Rad(int s_Rad) {
		S_Rad = s_Rad;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public Float getValue() {
		return value;
	}

	public void setValue(Float value) {
		this.value = value;
	}

	public Integer getHoehenmeter() {
		return Hoehenmeter;
	}

	public void setHoehenmeter(Integer hoehenmeter) {
		Hoehenmeter = hoehenmeter;
	}

	public Integer getRza_amount() {
		return rza_amount;
	}

	public void setRza_amount(Integer rza_amount) {
		this.rza_amount = rza_amount;
	}

	public String getSecure() {
		return secure;
	}

	public void setSecure(String secure) {
		this.secure = secure;
	}

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public int getS_Fahrt() {
		return S_Fahrt;
	}

	public void setS_Fahrt(int s_Fahrt) {
		S_Fahrt = s_Fahrt;
	}
}
