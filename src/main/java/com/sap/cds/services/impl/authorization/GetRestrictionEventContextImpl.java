/*
 * Typed view over an event context that asks for the restriction of a model element. The kind,
 * name and event name are inputs and the Restriction is the result, all kept as parameters of the
 * wrapped context.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.authorization.GetRestrictionEventContext;
import com.sap.cds.services.impl.EventContextDelegator;
import com.sap.cds.services.utils.model.Restriction;

/** Exposes the values of a restriction lookup as context parameters stored under the keys below. */
public class GetRestrictionEventContextImpl extends EventContextDelegator implements GetRestrictionEventContext {

	private static final String PARAM_KIND = "kind";
	private static final String PARAM_NAME = "name";
	private static final String PARAM_EVENT_NAME = "eventName";
	private static final String PARAM_RESULT = "result";

	public GetRestrictionEventContextImpl(EventContext eventContext) {
		super(eventContext);
	}

	@Override
	public AuthorizationService getService() {
		// The cast assumes the event was emitted on an AuthorizationService; on any other service
		// it throws ClassCastException.
		return (AuthorizationService) super.getService();
	}

	@Override
	public Kind getKind() {
		// Cast from the stored object; null if no kind has been set.
		return (Kind) get(PARAM_KIND);
	}

	@Override
	public void setKind(Kind value) {
		put(PARAM_KIND, value);
	}

	@Override
	public String getName() {
		return (String) get(PARAM_NAME);
	}

	@Override
	public void setName(String value) {
		put(PARAM_NAME, value);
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
	public Restriction getResult() {
		// Null until a handler sets a result, so callers must allow for there being no
		// restriction.
		return (Restriction) get(PARAM_RESULT);
	}

	@Override
	public void setResult(Restriction result) {
		// Setting a result also marks the event completed.
		put(PARAM_RESULT, result);
		setCompleted();
	}

}
