/*
 * Request type for an app version check; it adds nothing to BaseRequest.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class CheckAppVersionRequest extends BaseRequest {
}
