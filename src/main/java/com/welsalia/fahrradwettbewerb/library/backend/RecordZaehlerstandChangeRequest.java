/*
 * Odometer change payload, filled only through setters. S_Person and S_Rad are plain ints that
 * stay 0 if unset, while S_Fahrt is boxed so it can stay null.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Records an odometer change; a value of -1 deletes the change. S_Fahrt may be null.
 */
public class RecordZaehlerstandChangeRequest extends BaseRequest {

    private String date;
    private float value;
    private int S_Person;
    private int S_Rad;
    private Integer S_Fahrt;
    private String secure;

    public void setDate(String date) {
        this.date = date;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setS_Person(int s_Person) {
        S_Person = s_Person;
    }

    public void setS_Rad(int s_Rad) {
        S_Rad = s_Rad;
    }

    public void setS_Fahrt(Integer s_Fahrt) {
        S_Fahrt = s_Fahrt;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }
}
