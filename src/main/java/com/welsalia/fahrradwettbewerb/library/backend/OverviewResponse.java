/*
 * Wraps an OverviewResponseData in the data field, which stays null until setData is called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class OverviewResponse extends BaseResponse {

    private OverviewResponseData data;

    public OverviewResponseData getData() {
        return data;
    }

    public void setData(OverviewResponseData data) {
        this.data = data;
    }
}
