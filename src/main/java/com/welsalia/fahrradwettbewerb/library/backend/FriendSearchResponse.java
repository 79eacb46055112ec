/*
 * Response wrapping one FriendSearchResponseData, which holds the gefunden entries; data is null
 * until setData is called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class FriendSearchResponse extends BaseResponse {
	private FriendSearchResponseData data;

	public FriendSearchResponseData getData() {
		return data;
	}

	public void setData(FriendSearchResponseData data) {
		this.data = data;
	}
	
}
