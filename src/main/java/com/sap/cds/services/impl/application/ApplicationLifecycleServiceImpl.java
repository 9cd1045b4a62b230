/*
 * Each lifecycle method builds an event context and emits it on this service, where the registered
 * handlers run. errorResponse is the one method that reads a result back, after emitting. The two
 * private ON handlers, at order 11000, give the default behaviour for applicationStopped and
 * errorResponse.
 */
package com.sap.cds.services.impl.application;

import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.application.ApplicationPreparedEventContext;
import com.sap.cds.services.application.ApplicationStoppedEventContext;
import com.sap.cds.services.application.ErrorResponseEventContext;
import com.sap.cds.services.application.ErrorResponseEventContext.ErrorResponse;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.messages.Message;

import java.util.List;

/**
 * The service of the application's lifecycle events, with the default ON handlers that complete
 * applicationStopped and errorResponse.
 */
public class ApplicationLifecycleServiceImpl extends ServiceDelegator implements ApplicationLifecycleService {

	public ApplicationLifecycleServiceImpl(String name) {
		super(name);
	}

	@Override
	public void applicationPrepared() {
		// Nothing is read back from the context after emit.
		emit(ApplicationPreparedEventContext.create());
	}

	@Override
	public void applicationStopped() {
		emit(ApplicationStoppedEventContext.create());
	}

	@Override
	public ErrorResponse errorResponse(ServiceException exception) {
		ErrorResponseEventContext context = ErrorResponseEventContext.create();
		// The exception is set before emit, so handlers can read it. The returned value is
		// whatever result a handler left on the context.
		context.setException(exception);
		emit(context);
		return context.getResult();
	}

	@On(event = EVENT_APPLICATION_STOPPED)
	@HandlerOrder(11000)
	private void defaultApplicationStopped(ApplicationStoppedEventContext context) {
		// The default only marks the event completed and produces no result.
		context.setCompleted();
	}

	/** The response carries the exception's HTTP status and its localized message. */
	@On(event = EVENT_ERROR_RESPONSE)
	@HandlerOrder(11000)
	private void defaultErrorResponse(ErrorResponseEventContext context) {
		ServiceException exception = context.getException();
		Message message = Message.create(exception.getLocalizedMessage(), exception);
		// Example: an exception whose error status maps to HTTP 404 yields a response with status
		// 404 and one message built from the exception's localized text.
		context.setResult(ErrorResponse.create(exception.getErrorStatus().getHttpStatus(), List.of(message)));
	}
}
