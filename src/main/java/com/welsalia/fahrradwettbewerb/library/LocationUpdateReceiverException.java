/*
 * Checked exception that LocationUpdateReceiver throws when starting location updates fails,
 * optionally carrying the cause.
 */
package com.welsalia.fahrradwettbewerb.library;

public class LocationUpdateReceiverException extends Exception {
    public LocationUpdateReceiverException(String message) {
        super(message);
    }

    public LocationUpdateReceiverException(String message, Exception e) {
        super(message, e);
    }
}
