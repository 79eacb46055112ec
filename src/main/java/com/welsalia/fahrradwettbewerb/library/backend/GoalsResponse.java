/*
 * Wraps a GoalsResponseData payload in a BaseResponse subclass; getData returns null until setData
 * has run.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Model for a goals response.
 *
 */
public class GoalsResponse extends BaseResponse {

    private GoalsResponseData data;

    public GoalsResponseData getData() {
        return data;
    }

    public void setData(GoalsResponseData data) {
        this.data = data;
    }
}
