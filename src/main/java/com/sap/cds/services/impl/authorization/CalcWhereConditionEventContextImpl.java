/*
 * Typed view over an event context for the where-condition calculation. The entity name, event
 * name and result are stored as plain parameters in the wrapped context, so handlers using either
 * view see the same values.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.authorization.CalcWhereConditionEventContext;
import com.sap.cds.services.impl.EventContextDelegator;

/** Exposes the values of a where-condition calculation as context parameters; a null result means no row filter. */
public class CalcWhereConditionEventContextImpl extends EventContextDelegator implements CalcWhereConditionEventContext {

	private static final String PARAM_ENTITY_NAME = "entityName";
	private static final String PARAM_EVENT_NAME = "eventName";
	/**
	 * getResult casts whatever is stored under this key, so an object of another type put there by
	 * a generic caller fails with ClassCastException on read.
	 */
	private static final String PARAM_RESULT = "result";

	public CalcWhereConditionEventContextImpl(EventContext eventContext) {
		super(eventContext);
	}

	@Override
	public AuthorizationService getService() {
		// The cast assumes the event was emitted on an AuthorizationService; on any other service
		// it throws ClassCastException.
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
	public String getEventName() {
		return (String) get(PARAM_EVENT_NAME);
	}

	@Override
	public void setEventName(String value) {
		put(PARAM_EVENT_NAME, value);
	}

	@Override
	public CqnPredicate getResult() {
		return (CqnPredicate) get(PARAM_RESULT);
	}

	@Override
	public void setResult(CqnPredicate result) {
		// Setting a result also marks the event completed.
		put(PARAM_RESULT, result);
		// Completion follows even for setResult(null), so a handler can end the event with no row
		// filter.
		setCompleted();
	}

}
