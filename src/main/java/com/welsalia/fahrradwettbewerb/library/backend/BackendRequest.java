/*
 * Pairs a CallType with a request object stored as Object, so any code reading it must cast it
 * back to its concrete type.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class BackendRequest {
	private CallType callType;
	private Object requestObj;
	public CallType getCallType() {
		return callType;
	}
	public void setCallType(CallType callType) {
		this.callType = callType;
	}
	public Object getRequestObj() {
		return requestObj;
	}
	public void setRequestObj(Object requestObj) {
		this.requestObj = requestObj;
	}
	
	
}
