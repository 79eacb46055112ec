/*
 * Serializable holder for three strings, Gruppe, Platz and Zusatztext, each stored exactly as
 * given and null until set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class Zielgruppe implements Serializable{

	/**
	 * Changing this value breaks deserialization of previously stored instances.
	 */
	private static final long serialVersionUID = 5715163778004584036L;
	
	private String Gruppe;
	private String Platz;
	private String Zusatztext;
	
	public String getGruppe() {
		return Gruppe;
	}
	
	public void setGruppe(String gruppe) {
		Gruppe = gruppe;
	}
	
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
