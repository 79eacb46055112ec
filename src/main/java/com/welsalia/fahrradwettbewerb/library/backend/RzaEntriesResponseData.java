/*
 * Payload pairing an int rza_journey_percentage with an array of RzaEntry items.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RzaEntriesResponseData {

	private int rza_journey_percentage;
	private RzaEntry[] entries;

	public int getRza_journey_percentage() {
		return rza_journey_percentage;
	}

	public void setRza_journey_percentage(int rza_journey_percentage) {
		this.rza_journey_percentage = rza_journey_percentage;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller's changes to its elements show up
	 * here too.
	 */
	public RzaEntry[] getEntries() {
		return entries;
	}

	public void setEntries(RzaEntry[] entries) {
		this.entries = entries;
	}
}
