/*
 * Holds one entry as a serializable bean: an S_Rad int, a datum string and three boxed numbers,
 * each behind pass-through accessors with no checks.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class LastEntriesDataEntry implements Serializable {
    /**
     * A different value makes Java deserialization reject streams that were written with the old
     * one.
     */
    private static final long serialVersionUID = -2042503778321905130L;

    private int S_Rad;
    private String datum;
    /**
     * value, Hoehenmeter and Zaehlerwechsel are wrapper types and may be null; unboxing one into
     * float or int without a check throws NullPointerException.
     */
    private Float value;
    private Integer Hoehenmeter;
    private Integer Zaehlerwechsel;

    public int getS_Rad() {
        return S_Rad;
    }

    public void setS_Rad(int s_Rad) {
        S_Rad = s_Rad;
    }

    public String getDatum() {
        return datum;
    }

    public void setDatum(String datum) {
        this.datum = datum;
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

    public Integer getZaehlerwechsel() {
        return Zaehlerwechsel;
    }

    public void setZaehlerwechsel(Integer zaehlerwechsel) {
        Zaehlerwechsel = zaehlerwechsel;
    }
}
