/*
 * Wraps a RecordResponseData in the data field, which stays null until setData is called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RecordResponse extends BaseResponse {

    private RecordResponseData data;

    public RecordResponseData getData() {
        return data;
    }

    public void setData(RecordResponseData data) {
        this.data = data;
    }

}
