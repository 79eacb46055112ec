/*
 * Response to confirming a friend; it adds no fields to BaseResponse.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class ConfirmFriendResponse extends BaseResponse{

}
