/*
 * Response wrapping one RacesResponseData object, null until setData is called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class GetMyRacesResponse extends BaseResponse{
    private RacesResponseData data;

    public RacesResponseData getData() {
        return data;
    }

    public void setData(RacesResponseData data) {
        this.data = data;
    }
}
