/*
 * Three-way decision callback with positive, negative and neutral methods; it is declared
 * separately and does not extend the two-way interface.
 */
package com.welsalia.fahrradwettbewerb.library.util;

public interface AlertDialogDecisionHandlerWithNeutralOption {
	public abstract void handlePositiveDecision();
	public abstract void handleNegativeDecision();
	public abstract void handleNeutralDecision();
}
