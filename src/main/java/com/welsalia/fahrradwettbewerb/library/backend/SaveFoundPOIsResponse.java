/*
 * Response echoing back the POI id array and the POIType that were sent, both stored exactly as
 * given.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import com.welsalia.fahrradwettbewerb.library.POIType;

public class SaveFoundPOIsResponse extends BaseResponse {

    private String[] poiIdsThatWereSent;
    private POIType poiTypeThatWasSent;

    /**
     * The accessor names spell POI in capitals while the fields use poi, so bean-style property
     * names taken from these methods differ from the field names.
     */
    public String[] getPOIIdsThatWereSent() {
        return poiIdsThatWereSent;
    }

    public void setPOIIdsThatWereSent(String[] poiIdsThatWereSent) {
        this.poiIdsThatWereSent = poiIdsThatWereSent;
    }

    public POIType getPOITypeThatWasSent() {
        return poiTypeThatWasSent;
    }

    public void setPOITypeThatWasSent(POIType poiTypeThatWasSent) {
        this.poiTypeThatWasSent = poiTypeThatWasSent;
    }
}
