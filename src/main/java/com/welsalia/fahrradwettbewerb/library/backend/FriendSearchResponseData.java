/*
 * Holds the gefunden array of FriendSearchResultDataEntry, returned as the same array reference
 * that was set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class FriendSearchResponseData{
	private FriendSearchResultDataEntry[] gefunden ;

	public FriendSearchResultDataEntry[] getGefunden() {
		return gefunden;
	}

	public void setGefunden(FriendSearchResultDataEntry[] gefunden) {
		this.gefunden = gefunden;
	}
}
