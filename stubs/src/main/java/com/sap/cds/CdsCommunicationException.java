// Stand-in for the API this library is written against: a failed call to a remote system, with its HTTP status.
package com.sap.cds;

public class CdsCommunicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int httpStatusCode;

	public CdsCommunicationException(String message, int httpStatusCode) {
		super(message);
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
}
