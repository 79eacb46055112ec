/*
 * Holds the array of message entries and nothing else; it is null until setMessages runs.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class MessagesResponseData {

    // Nachrichten
    private MessagesDataEntry[] messages;

    /**
     * Returns the stored array itself, not a copy, so changes to its elements are seen through
     * this object too.
     */
    public MessagesDataEntry[] getMessages() {
        return messages;
    }

    public void setMessages(MessagesDataEntry[] messages) {
        this.messages = messages;
    }

}
