/*
 * Shares one State through synchronized static accessors; until one is set, each getState()
 * returns a new, unstored State.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import com.welsalia.fahrradwettbewerb.library.State;

public class StateHolder {

	private static State state;
	
	public synchronized static State getState() {
		if (state == null) {
			return new State();
		}
		
		return state;
	}
	
	public synchronized static void setState(State state) {
		StateHolder.state = state;
	}
}
