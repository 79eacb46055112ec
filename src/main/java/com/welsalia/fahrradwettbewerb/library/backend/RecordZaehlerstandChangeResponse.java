/*
 * Response type that adds no members to BaseResponse, so everything it carries is inherited.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RecordZaehlerstandChangeResponse extends BaseResponse  {
}
