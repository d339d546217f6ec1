/*
 * Unchecked error holding the request type, the reply type and an error id; callers put a reply
 * length, value or 0 in errorID, and getMessage prints all three in hex.
 */
package com.norrivan.relaxd.lowlevel;

public class RxdException extends RuntimeException {

	public final int requestType, replyType, errorID;

	public RxdException(int requestType, int replyType, int errorID) {
		this.requestType = requestType;
		this.replyType = replyType;
		this.errorID = errorID;
	}

	@Override
	public String getMessage() {
		return String.format("On %8x got %8x:%8x", requestType, replyType, errorID);
	}

}
