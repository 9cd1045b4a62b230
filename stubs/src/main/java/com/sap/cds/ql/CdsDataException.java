// Stand-in for the API this library is written against: an error found in data (invalid value or path).
package com.sap.cds.ql;

public class CdsDataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CdsDataException(String message) {
		super(message);
	}

	public CdsDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
