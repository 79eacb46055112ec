/*
 * Two-way decision callback, with one method for the positive choice and one for the negative
 * choice.
 */
package com.welsalia.fahrradwettbewerb.library.util;

public interface AlertDialogDecisionHandler {
	public abstract void handlePositiveDecision();
	public abstract void handleNegativeDecision();
}
