// Stand-in for the API this library is written against: the service of the application's lifecycle events.
package com.sap.cds.services.application;

import com.sap.cds.services.Service;

public interface ApplicationLifecycleService extends Service {

	String DEFAULT_NAME = "ApplicationLifecycleService$Default";

	String EVENT_APPLICATION_PREPARED = "APPLICATION_PREPARED";
	String EVENT_APPLICATION_STOPPED = "APPLICATION_STOPPED";
	String EVENT_ERROR_RESPONSE = "ERROR_RESPONSE";

	void applicationPrepared();

	void applicationStopped();

	ErrorResponseEventContext.ErrorResponse errorResponse(com.sap.cds.services.ServiceException exception);
}
