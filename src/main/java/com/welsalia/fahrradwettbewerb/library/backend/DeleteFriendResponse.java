/*
 * Response to deleting a friend; it adds no fields to BaseResponse.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class DeleteFriendResponse extends BaseResponse{
	
}
