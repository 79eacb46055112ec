/*
 * Response to an app version check that wraps one CheckAppVersionResponseData object, null until
 * setLatestVersionCodes is called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class CheckAppVersionResponse extends BaseResponse {
	private CheckAppVersionResponseData latestVersionCodes;

	public CheckAppVersionResponseData getLatestVersionCodes() {
		return latestVersionCodes;
	}

	public void setLatestVersionCodes(
			CheckAppVersionResponseData latestVersionCodes) {
		this.latestVersionCodes = latestVersionCodes;
	}
	
	
}
