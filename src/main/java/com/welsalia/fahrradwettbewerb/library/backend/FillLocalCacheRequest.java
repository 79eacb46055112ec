/*
 * Request holding an array of POIChallenge objects; the same array reference is stored and
 * returned, with no copy made.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class FillLocalCacheRequest extends BaseRequest{

    private POIChallenge[] poiChallenges;

    public POIChallenge[] getPoiChallenges() {
        return poiChallenges;
    }

    public void setPoiChallenges(POIChallenge[] poiChallenges) {
        this.poiChallenges = poiChallenges;
    }
}
