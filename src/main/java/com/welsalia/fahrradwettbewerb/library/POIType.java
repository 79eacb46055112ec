/*
 * Kinds of POI challenge, passed along to pick challenge data and names.
 */
package com.welsalia.fahrradwettbewerb.library;

public enum POIType {
	GOBLIN, LIGHTHOUSE, COLLECTINGFUN
}
