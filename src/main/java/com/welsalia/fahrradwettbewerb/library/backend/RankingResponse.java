/*
 * Wraps a RankingResponseData in the data field, which stays null until setData is called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RankingResponse extends BaseResponse {

    private RankingResponseData data;

    public RankingResponseData getData() {
        return data;
    }

    public void setData(RankingResponseData data) {
        this.data = data;
    }
}
