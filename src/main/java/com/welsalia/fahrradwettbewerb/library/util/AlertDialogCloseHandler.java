/*
 * Single-method callback: implementers put the close reaction in handleCloseAction.
 */
package com.welsalia.fahrradwettbewerb.library.util;

public interface AlertDialogCloseHandler {
	public abstract void handleCloseAction();

}
