package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * The banner image shown on the login page.
 */
public class SponsorsBannerDataEntry {

    private String img;

    public String getImg() {
        return img;
    }
}
