package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Keys every response shares. success defaults to false. Subclasses must not declare these field
 * names, because Gson rejects duplicate JSON fields.
 */
public class BaseResponse {

    private boolean success;
    private String message;
    private String error;
    private String action;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public String getAction() {
        return action;
    }
}
