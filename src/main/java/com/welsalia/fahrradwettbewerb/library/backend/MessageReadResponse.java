package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Declares no members beyond what it inherits from BaseResponse, so it only types the message read
 * reply.
 */
public class MessageReadResponse extends BaseResponse {

}
