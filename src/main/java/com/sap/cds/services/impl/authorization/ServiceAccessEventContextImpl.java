/*
 * Typed accessors over a generic EventContext for a service-access check. They expose the service
 * and event whose access is asked for, plus a Boolean result. The owning service is cast to
 * AuthorizationService.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.authorization.ServiceAccessEventContext;
import com.sap.cds.services.impl.EventContextDelegator;

/** Exposes the service-access values as context parameters stored under the keys below. */
public class ServiceAccessEventContextImpl extends EventContextDelegator implements ServiceAccessEventContext {

	private static final String PARAM_ACCESS_SERVICE_NAME = "accessServiceName";
	private static final String PARAM_ACCESS_EVENT_NAME = "accessEventName";
	private static final String PARAM_RESULT = "result";

	public ServiceAccessEventContextImpl(EventContext eventContext) {
		super(eventContext);
	}

	@Override
	public AuthorizationService getService() {
		// The cast fails with ClassCastException if the context runs on a service that is not an
		// AuthorizationService.
		return (AuthorizationService) super.getService();
	}

	@Override
	public String getAccessServiceName() {
		return (String) get(PARAM_ACCESS_SERVICE_NAME);
	}

	@Override
	public void setAccessServiceName(String value) {
		put(PARAM_ACCESS_SERVICE_NAME, value);
	}

	@Override
	public String getAccessEventName() {
		return (String) get(PARAM_ACCESS_EVENT_NAME);
	}

	@Override
	public void setAccessEventName(String value) {
		put(PARAM_ACCESS_EVENT_NAME, value);
	}

	@Override
	public Boolean getResult() {
		// The result is null until a handler sets it. Returning Boolean, unlike the primitive
		// setter, lets callers tell an unset result from false.
		return (Boolean) get(PARAM_RESULT);
	}

	@Override
	public void setResult(boolean result) {
		// Setting a result also marks the event completed.
		put(PARAM_RESULT, result);
		setCompleted();
	}

}
