/*
 * Judges whether the phone is moving from the last time a location fix reported a speed above 0.2
 * m/s, and measures how long it has been still. Callers call start, feed fixes to update, then
 * poll the checks, which compare the time since that last movement against 5 s, 4 min, 30 min or 2
 * h. A pause is opened by noCurrentMovement or pause, which switch MOVING to NOT_MOVING and record
 * the pause start. It is closed by recentMovementDetected or unpause, which add the elapsed pause
 * to the running total.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.location.Location;

import com.welsalia.fahrradwettbewerb.library.util.Logger;

/**
 * The MovementAnalyser can be used to evaluate a phone's motion state (moving
 * or not, pause warning etc.)
 */
public class MovementAnalyser {
    private static final Logger logger = Logger.getLogger(MovementAnalyser.class);

    private static final int RECENT_MOVEMENT_ANALYSIS_PERIOD_SECONDS = 5;
    /**
     * A reported speed must be strictly above this value to count as movement, so exactly 0.2 m/s
     * does not.
     */
    private static final float NO_MOVEMENT_THRESHOLD_METERS_PER_SECOND = 0.2f;

    /**
     * 240 s, 1800 s and 7200 s; the checks multiply these by 1000 in int arithmetic, which stays
     * within int range.
     */
    private static final int SHORT_PAUSE_ANALYSIS_PERIOD_SECONDS = 60 * 4;
    private static final int LONG_PAUSE_ANALYSIS_PERIOD_SECONDS = 60 * 30;
    private static final int VERY_LONG_PAUSE_ANALYSIS_PERIOD_SECONDS = 60 * 60 * 2;

    /**
     * Stays 0 until start, update or simulateMovement sets it, and every check returns false while
     * it is 0.
     */
    private long lastMovementTimeMillis;
    /**
     * Nonzero only while a pause is open; getCumulatedPausedTimeMillis adds the time since this
     * moment on top of the closed pauses.
     */
    private long currentPauseStartTimeMillis;
    private long cumulatedPausedTimeMillis;
    private MovementState movementState;
    /**
     * Only a flag for callers; nothing here sets it back to true.
     */
    private boolean warningsActivated = true;

    public void deactivateWarnings () {
        logger.i("movement analyser warnings were deactivated");
        warningsActivated = false;
    }

    public boolean warningsActivated () {
        return warningsActivated;
    }

    /**
     * Resets the paused total and state, and counts the start itself as movement, so no pause can
     * be detected during the first 4 minutes.
     */
    public void start() {
        lastMovementTimeMillis = System.currentTimeMillis();
        this.cumulatedPausedTimeMillis = 0;
        this.movementState = MovementState.MOVING;
    }

    /**
     * Also true after update or simulateMovement, even if start was never called.
     */
    public boolean wasStarted() {
        return lastMovementTimeMillis > 0;
    }

    /**
     * Fixes without a speed value are ignored and never count as movement.
     */
    public void update(Location location) {
        if (location.hasSpeed()) {
            float currentSpeed = location.getSpeed();
            if (currentSpeed > NO_MOVEMENT_THRESHOLD_METERS_PER_SECOND) {
                lastMovementTimeMillis = System.currentTimeMillis();
            }
        }
    }

    public boolean noCurrentMovement() {
        if (lastMovementTimeMillis > 0 && (System.currentTimeMillis() - lastMovementTimeMillis) > SHORT_PAUSE_ANALYSIS_PERIOD_SECONDS * 1000) {
            logger.i("there was no movement within the last " + SHORT_PAUSE_ANALYSIS_PERIOD_SECONDS + " seconds! (lastMovementTimeMillis: " + lastMovementTimeMillis + ")");
            // Only the first detection opens a pause, so later calls keep its original start time.
            // A null state (start never called) is treated as MOVING.
            if (movementState == null) {
                movementState = MovementState.MOVING;
            }
            switch (movementState) {
                case MOVING:
                    // The pause is dated from this detection, not from the last movement, so the
                    // first 4 minutes of stillness are not counted as paused time.
                    currentPauseStartTimeMillis = System.currentTimeMillis();
                    this.movementState = MovementState.NOT_MOVING;
                    break;
                case NOT_STARTED:
                case NOT_MOVING:
                case STOPPED:
                    break;
            }
            return true;
        }
        return false;
    }

    public boolean noMovementAnymore() {
        // Only reports the 30-minute silence; unlike noCurrentMovement it changes no state.
        if (lastMovementTimeMillis > 0 && (System.currentTimeMillis() - lastMovementTimeMillis) > LONG_PAUSE_ANALYSIS_PERIOD_SECONDS * 1000) {
            logger.i("there was no movement within the last " + LONG_PAUSE_ANALYSIS_PERIOD_SECONDS + " seconds!");
            return true;
        }
        return false;
    }

    public boolean noMovementForVeryLongTime() {
        if (lastMovementTimeMillis > 0 && (System.currentTimeMillis() - lastMovementTimeMillis) > VERY_LONG_PAUSE_ANALYSIS_PERIOD_SECONDS * 1000) {
            logger.i("there was no movement within the last " + VERY_LONG_PAUSE_ANALYSIS_PERIOD_SECONDS + " seconds!");
            return true;
        }
        return false;
    }

    public boolean recentMovementDetected() {
        // Example: last movement at t=0, noCurrentMovement at 250 s opens a pause, a fast fix
        // arrives at 300 s, and this call at 302 s adds 52 s to the paused total.
        if (lastMovementTimeMillis > 0 && (System.currentTimeMillis() - lastMovementTimeMillis) < RECENT_MOVEMENT_ANALYSIS_PERIOD_SECONDS * 1000) {
            if (movementState == null) {
                movementState = MovementState.MOVING;
            }
            switch (movementState) {
                case NOT_STARTED:
                case NOT_MOVING:
                    this.movementState = MovementState.MOVING;
                    cumulatedPausedTimeMillis += System.currentTimeMillis() - currentPauseStartTimeMillis;
                    currentPauseStartTimeMillis = 0;
                    break;
                case MOVING:
                case STOPPED:
                    break;
            }
            return true;
        }
        return false;
    }

    public long getCumulatedPausedTimeMillis () {
        // Example: 60000 ms of closed pauses plus a pause open for 10 s returns 70000.
        if (currentPauseStartTimeMillis > 0) {
            return cumulatedPausedTimeMillis + (System.currentTimeMillis() - currentPauseStartTimeMillis);
        } else {
            return cumulatedPausedTimeMillis;
        }
    }

    /**
     * Opens a pause only from MOVING, so repeated calls keep the first start time.
     */
    public void pause () {
        if (movementState == null) {
            movementState = MovementState.MOVING;
        }
        switch (movementState) {
            case NOT_STARTED:
            case STOPPED:
            case NOT_MOVING:
                break;
            case MOVING:
                currentPauseStartTimeMillis = System.currentTimeMillis();
                this.movementState = MovementState.NOT_MOVING;
                break;
        }
    }

    public void unpause () {
        // A null state is treated as MOVING, so there is no pause to close.
        if (movementState == null) {
            movementState = MovementState.MOVING;
        }
        switch (movementState) {
            case MOVING:
            case STOPPED:
                break;
            case NOT_STARTED:
            case NOT_MOVING:
                this.movementState = MovementState.MOVING;
                cumulatedPausedTimeMillis += System.currentTimeMillis() - currentPauseStartTimeMillis;
                currentPauseStartTimeMillis = 0;
                // Restarts the 4-minute window, so the next noCurrentMovement does not reopen a
                // pause straight away.
                simulateMovement();
                break;
        }
    }

    /**
     * Counts as movement for every time check but leaves the state and paused time untouched.
     */
    public void simulateMovement() {
        lastMovementTimeMillis = System.currentTimeMillis();
    }
}
