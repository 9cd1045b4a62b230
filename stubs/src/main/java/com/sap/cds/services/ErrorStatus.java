// Stand-in for the API this library is written against: an error code with its HTTP status.
package com.sap.cds.services;

public interface ErrorStatus {

	String getCodeString();

	int getHttpStatus();

	default String getDescription() {
		return getCodeString();
	}
}
