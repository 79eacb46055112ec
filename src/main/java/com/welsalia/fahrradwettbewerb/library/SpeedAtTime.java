package com.welsalia.fahrradwettbewerb.library;

/**
 * class used to temporarily represent speed values along with a timestamp
 *
 */
public class SpeedAtTime {

	/**
	 * the speed value
	 */
	public float speed;
	
	

	/**
	 * a corresponding timestamp (unix time in millis)
	 */
	public long time;
	
	

	/**
	 * build an object for the given speed value and timestamp
	 * @param speed
	 * the speed value
	 * @param time
	 * the timestamp
	 */
	public SpeedAtTime(float speed, long time) {
		// Both fields stay public and mutable. Neither the speed nor the timestamp is
		// range-checked.
		this.speed = speed;
		this.time  = time;
	}

}
