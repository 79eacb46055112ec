package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Keys every request carries. Subclasses must not declare these field names, because Gson
 * rejects duplicate JSON fields.
 */
public class BaseRequest {

    private String platform;
    private String language;
    private String oneSignalUserId;
    private String appVersion;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOneSignalUserId(String oneSignalUserId) {
        this.oneSignalUserId = oneSignalUserId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
