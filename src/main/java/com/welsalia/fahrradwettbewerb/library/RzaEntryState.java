/*
 * Declares three plain constants with no ids, fields or methods.
 */
package com.welsalia.fahrradwettbewerb.library;

public enum RzaEntryState {
	YES,
	NO,
	NO_WORKDAY
};
