/*
 * Request to delete a custom goal that reuses every field of RemoveGoalRequest unchanged.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class DeleteCustomGoalRequest extends RemoveGoalRequest{

}
