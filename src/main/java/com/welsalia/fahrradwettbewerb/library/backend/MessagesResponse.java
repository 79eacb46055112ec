/*
 * Wraps a MessagesResponseData in the data field, which stays null until setData is called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class MessagesResponse extends BaseResponse {

    private MessagesResponseData data;

    public MessagesResponseData getData() {
        return data;
    }

    public void setData(MessagesResponseData data) {
        this.data = data;
    }
}
