/*
 * Response to choosing a goal; it adds nothing to GoalsResponse.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class ChooseGoalResponse extends GoalsResponse{
}
