/*
 * Serializable pair of strings, Platz and Zusatztext; Platz is kept as a String, so no numeric
 * parsing or ordering happens here.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class Gesamtrang implements Serializable {	
	private static final long serialVersionUID = -2563358003507329994L;
	private String Platz;
	private String Zusatztext;
	public String getPlatz() {
		return Platz;
	}
	public void setPlatz(String platz) {
		Platz = platz;
	}
	public String getZusatztext() {
		return Zusatztext;
	}
	public void setZusatztext(String zusatztext) {
		Zusatztext = zusatztext;
	}
	
	
}
