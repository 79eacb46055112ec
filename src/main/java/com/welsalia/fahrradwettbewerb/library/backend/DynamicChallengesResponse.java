/*
 * Response wrapping one DynamicChallengesResponseData, whose Ausgewaehlt array holds
 * DynamicChallenge entries; data is null until set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class DynamicChallengesResponse extends BaseResponse {
    private DynamicChallengesResponseData data;

    public DynamicChallengesResponseData getData() {
        return data;
    }

    public void setData(DynamicChallengesResponseData data) {
        this.data = data;
    }
}
