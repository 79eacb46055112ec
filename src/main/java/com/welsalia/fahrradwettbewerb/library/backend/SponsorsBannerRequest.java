/*
 * Request type that adds no fields, so its entire content comes from BaseRequest.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class SponsorsBannerRequest extends BaseRequest {

}
