/*
 * Response wrapping a single UpdateEntryResponseData in data, which stays null until setData
 * stores one.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class UpdateEntryResponse extends BaseResponse {

	private UpdateEntryResponseData data;

	public UpdateEntryResponseData getData() {
		return data;
	}

	public void setData(UpdateEntryResponseData data) {
		this.data = data;
	}

}
