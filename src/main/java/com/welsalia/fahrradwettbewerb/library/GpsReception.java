/*
 * Reception grades reported by the location receiver; POI search rejects BAD and NONE.
 */
package com.welsalia.fahrradwettbewerb.library;

public enum GpsReception {
    GOOD,
    OK,
    WEAK,
    BAD,
    NONE
}
