/*
 * Single-method callback that hands a resolved address string to the implementer.
 */
package com.welsalia.fahrradwettbewerb.library.util;

public interface AsyncAddressResolutionCallback {
	
	public void onAddressResolution(String address);
}
