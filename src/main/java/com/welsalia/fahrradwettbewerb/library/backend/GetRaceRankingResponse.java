/*
 * Response wrapping one RaceRankingResponseData object, null until setData is called; it adds
 * nothing else to BaseResponse.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class GetRaceRankingResponse extends BaseResponse {
    private RaceRankingResponseData data;

    public RaceRankingResponseData getData() {
        return data;
    }

    public void setData(RaceRankingResponseData data) {
        this.data = data;
    }
}
