/*
 * Typed view over an event context for a function access check. The entity name, function name and
 * Boolean result are kept as parameters of the wrapped context.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.authorization.FunctionAccessEventContext;
import com.sap.cds.services.impl.EventContextDelegator;

/** Exposes the function-access values as context parameters stored under the keys below. */
public class FunctionAccessEventContextImpl extends EventContextDelegator implements FunctionAccessEventContext {

	private static final String PARAM_ENTITY_NAME = "entityName";
	private static final String PARAM_FUNCTION_NAME = "functionName";
	private static final String PARAM_RESULT = "result";

	public FunctionAccessEventContextImpl(EventContext eventContext) {
		super(eventContext);
	}

	@Override
	public AuthorizationService getService() {
		return (AuthorizationService) super.getService();
	}

	@Override
	public String getEntityName() {
		return (String) get(PARAM_ENTITY_NAME);
	}

	@Override
	public void setEntityName(String value) {
		put(PARAM_ENTITY_NAME, value);
	}

	@Override
	public String getFunctionName() {
		return (String) get(PARAM_FUNCTION_NAME);
	}

	@Override
	public void setFunctionName(String value) {
		put(PARAM_FUNCTION_NAME, value);
	}

	@Override
	public Boolean getResult() {
		// Returns a Boolean object, so null means no result has been set; AuthorizationServiceImpl
		// treats that as denied.
		return (Boolean) get(PARAM_RESULT);
	}

	/**
	 * The primitive argument is boxed when stored, so once it is set, getResult returns TRUE or
	 * FALSE and never null.
	 */
	@Override
	public void setResult(boolean result) {
		// Setting a result also marks the event completed.
		put(PARAM_RESULT, result);
		setCompleted();
	}

}
