/*
 * Adds nothing to GoalsResponse, so it carries exactly what GoalsResponse defines.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RemoveGoalResponse extends GoalsResponse {
}
