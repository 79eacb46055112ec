/*
 * Wraps a LoginResponseData payload in a BaseResponse subclass; getData returns null until setData
 * runs.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Model for login response.
 *
 */
public class LoginResponse extends BaseResponse {
    private LoginResponseData data;

    public LoginResponseData getData() {
        return data;
    }

    public void setData(LoginResponseData data) {
        this.data = data;
    }
}
