/*
 * Response wrapping a single RzaEntriesResponseData in data, which stays null until setData is
 * called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RzaEntriesResponse extends BaseResponse {

	private RzaEntriesResponseData data;

	public RzaEntriesResponseData getData() {
		return data;
	}

	public void setData(RzaEntriesResponseData data) {
		this.data = data;
	}
}
