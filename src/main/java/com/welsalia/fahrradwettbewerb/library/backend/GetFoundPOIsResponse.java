package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * data holds the ids of the POIs the user has found.
 */
public class GetFoundPOIsResponse extends BaseResponse {

    private String[] data;

    public String[] getData() {
        return data;
    }
}
