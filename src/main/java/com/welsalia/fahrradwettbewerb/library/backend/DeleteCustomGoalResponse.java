/*
 * Response to deleting a custom goal; it adds nothing to GoalsResponse.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class DeleteCustomGoalResponse extends GoalsResponse {
	
}
