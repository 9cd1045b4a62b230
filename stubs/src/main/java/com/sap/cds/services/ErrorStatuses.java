// Stand-in for the API this library is written against: the generic HTTP error statuses.
package com.sap.cds.services;

public enum ErrorStatuses implements ErrorStatus {
	BAD_REQUEST(400, "Bad request"),
	UNAUTHORIZED(401, "Unauthorized"),
	FORBIDDEN(403, "Forbidden"),
	NOT_FOUND(404, "Not found"),
	METHOD_NOT_ALLOWED(405, "Method not allowed"),
	CONFLICT(409, "Conflict"),
	PRECONDITION_FAILED(412, "Precondition failed"),
	SERVER_ERROR(500, "Internal server error"),
	NOT_IMPLEMENTED(501, "Not implemented");

	private final int httpStatus;
	private final String description;

	ErrorStatuses(int httpStatus, String description) {
		this.httpStatus = httpStatus;
		this.description = description;
	}

	@Override
	public String getCodeString() {
		return String.valueOf(httpStatus);
	}

	@Override
	public int getHttpStatus() {
		return httpStatus;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * This stub has fewer constants than the library's enum, so some codes that the library maps
	 * give null here.
	 */
	public static ErrorStatus getByCode(int code) {
		for (ErrorStatuses status : values()) {
			if (status.httpStatus == code) {
				return status;
			}
		}
		return null;
	}
}
