// Stand-in for the API this library is written against: a service exception whose message comes from its error status.
package com.sap.cds.services.utils;

import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.ServiceException;

public class ErrorStatusException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ErrorStatusException(ErrorStatus errorStatus, Object... args) {
		super(errorStatus, errorStatus.getDescription(), args);
	}
}
