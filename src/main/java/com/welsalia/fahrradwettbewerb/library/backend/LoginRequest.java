/*
 * Login payload for the backend; fields go in through setters and only password can be read back,
 * which lets code test for a null password.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * A null password means login by the stored fw_login cookie.
 */
public class LoginRequest extends BaseRequest {

    private String user;
    private String password;
    private String secure;

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }
}
