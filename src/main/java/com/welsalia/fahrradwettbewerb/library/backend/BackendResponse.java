/*
 * Carries the result of one backend call: its CallType, an untyped response object, an attempt
 * count, a distance in km and failure details held as a flag plus a Throwable.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class BackendResponse {
	private CallType callType;
	private Object responseObj;
	/**
	 * Set independently of throwable; neither setter updates the other, so a reader must check
	 * both.
	 */
	private boolean exceptionWasThrown;
	/**
	 * Defaults to 0 until setAttempt is called.
	 */
	private int attempt;
	private Throwable throwable;
	private float distanceKmJustRecorded;

	
	public CallType getCallType() {
		return callType;
	}
	public void setCallType(CallType callType) {
		this.callType = callType;
	}
	public Object getResponseObj() {
		return responseObj;
	}
	public void setResponseObj(Object responseObj) {
		this.responseObj = responseObj;
	}
	public boolean exceptionWasThrown() {
		return exceptionWasThrown;
	}
	public void setExceptionWasThrown(boolean exceptionWasThrown) {
		this.exceptionWasThrown = exceptionWasThrown;
	}
	public int getAttempt() {
		return attempt;
	}
	public void setAttempt(int attempt) {
		this.attempt = attempt;
	}
	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
	public Throwable getThrowable() {
		return throwable;
	}
	public float getDistanceKmJustRecorded() {
		return distanceKmJustRecorded;
	}
	public void setDistanceKmJustRecorded(float distanceKmJustRecorded) {
		this.distanceKmJustRecorded = distanceKmJustRecorded;
	}
	
	

}
