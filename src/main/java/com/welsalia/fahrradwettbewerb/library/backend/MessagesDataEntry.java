/*
 * Holds one inbox message with its sender and read flag, Serializable so it can be stored with
 * other serialized data. Every field except system_message has a getter and a setter;
 * system_message can only be set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

/**
 * One message. datetime needs at least 16 characters; sender_id is null when there is no
 * sender to reply to.
 */
public class MessagesDataEntry implements Serializable {

    /**
     * A fixed id keeps stored copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -2105861989619199599L;

    private int message_id;
    private String subject;
    private String message;
    private String datetime;
    /**
     * Boxed so null can mark the missing sender; unboxing it to int without a null check throws
     * NullPointerException.
     */
    private Integer sender_id;
    private String sender_name;
    private boolean read;
    private boolean system_message;

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public Integer getSender_id() {
        return sender_id;
    }

    public void setSender_id(Integer sender_id) {
        this.sender_id = sender_id;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSystem_message(boolean system_message) {
        this.system_message = system_message;
    }
}
