/*
 * Payload for sending one message, filled only through setters. An unset S_Person stays 0 and
 * unset strings stay null; recipients must already be one comma-separated string.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * recipients holds the comma-joined user ids, e.g. "4,7,9".
 */
public class SendMessageRequest extends BaseRequest {

    private int S_Person;
    private String recipients;
    private String subject;
    private String message;
    private String secure;

    public void setS_Person(int s_Person) {
        S_Person = s_Person;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }
}
