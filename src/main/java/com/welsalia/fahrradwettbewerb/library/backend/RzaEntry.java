/*
 * Serializable record for one entry: an int pos, a datum string and a nullable Integer rza_amount.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class RzaEntry implements Serializable {

	private static final long serialVersionUID = -8926017336829339443L;

	private int pos;
	private String datum;
	/**
	 * Boxed, so it may be null, and assigning a null value to an int throws NullPointerException
	 * on unboxing.
	 */
	private Integer rza_amount;

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getDatum() {
		return datum;
	}

	public void setDatum(String datum) {
		this.datum = datum;
	}

	public Integer getRza_amount() {
		return rza_amount;
	}

	public void setRza_amount(Integer rza_amount) {
		this.rza_amount = rza_amount;
	}
}
