/*
 * Motion states for MovementAnalyser, which itself only enters MOVING and NOT_MOVING.
 */
package com.welsalia.fahrradwettbewerb.library;

public enum MovementState {

    NOT_STARTED,
    MOVING,
    NOT_MOVING,
    STOPPED,
}
