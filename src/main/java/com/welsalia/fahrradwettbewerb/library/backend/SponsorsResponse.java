/*
 * Response holding an array of SponsorsDataEntry; getData returns that same array, or null if it
 * was never set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class SponsorsResponse extends BaseResponse {
    
    private SponsorsDataEntry[] data;

    public SponsorsDataEntry[] getData() {
        return data;
    }

    public void setData(SponsorsDataEntry[] data) {
        this.data = data;
    }

}
