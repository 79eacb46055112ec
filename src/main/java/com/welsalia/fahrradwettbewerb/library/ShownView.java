package com.welsalia.fahrradwettbewerb.library;

/**
 * enumeration type to define which of the child views is currently being shown
 *
 */
public enum ShownView {
	/**
	 * Exactly one of these constants describes the child view on screen at any time.
	 */
	BIKE_SELECTION,
	INPUT_MODE_SELECTION,
	MANUAL_INPUT,
	GPS_TRACKING,
	DIENSTFAHRT_TRACKING,
	MESSAGE_LIST,
	READ_MESSAGE,
	COMPOSE_NEW_MESSAGE,
	REPLY_TO_MESSAGE,
	COMPOSE_NEW_MESSAGE_FOR_RECIPIENT
}
