/*
 * Serializable holder for three name-and-URL entries, stored under challenges, bikertypes and
 * bikes, each with a plain getter and setter and null until set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class Webviews implements Serializable{

	
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -4915396770657941129L;
	
	private NameAndUrl challenges;
	private NameAndUrl bikertypes;
	private NameAndUrl bikes;
	
	public NameAndUrl getChallenges() {
		return challenges;
	}
	
	public void setChallenges(NameAndUrl challenges) {
		this.challenges = challenges;
	}
	
	public NameAndUrl getBikertypes() {
		return bikertypes;
	}
	
	public void setBikertypes(NameAndUrl bikertypes) {
		this.bikertypes = bikertypes;
	}

	public NameAndUrl getBikes() {
		return bikes;
	}

	public void setBikes(NameAndUrl bikes) {
		this.bikes = bikes;
	}
}
