/*
 * Response carrying a single SponsorsBannerDataEntry in data, which stays null until setData
 * stores one.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class SponsorsBannerResponse extends BaseResponse {

    private SponsorsBannerDataEntry data;

    public SponsorsBannerDataEntry getData() {
        return data;
    }

    public void setData(SponsorsBannerDataEntry data) {
        this.data = data;
    }

}
