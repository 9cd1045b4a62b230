/*
 * Typed view over a delegated `EventContext` for entity access checks. The query, entity name,
 * event name and result are stored via `put`/`get` under fixed string keys, so handlers sharing
 * the underlying context see the same values. Storing a result also marks the context completed.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.authorization.EntityAccessEventContext;
import com.sap.cds.services.impl.EventContextDelegator;

public class EntityAccessEventContextImpl extends EventContextDelegator implements EntityAccessEventContext {
	private static final String PARAM_ACCESS_QUERY = "accessQuery";
	private static final String PARAM_ACCESS_ENTITY_NAME = "accessEntityName";
	private static final String PARAM_ACCESS_EVENT_NAME = "accessEventName";
	private static final String PARAM_RESULT = "result";

	public EntityAccessEventContextImpl(EventContext eventContext) {
		super(eventContext);
	}

	@Override
	public AuthorizationService getService() {
		// The cast assumes the context was emitted by an `AuthorizationService`.
		return (AuthorizationService) super.getService();
	}

	@Override
	public void setAccessQuery(CqnStatement query) {
		put(PARAM_ACCESS_QUERY, query);
	}

	public CqnStatement getAccessQuery() {
		return (CqnStatement) get(PARAM_ACCESS_QUERY);
	}

	@Override
	public void setAccessEntityName(String entity) {
		put(PARAM_ACCESS_ENTITY_NAME, entity);
	}

	@Override
	public String getAccessEntityName() {
		return (String) get(PARAM_ACCESS_ENTITY_NAME);
	}

	@Override
	public void setAccessEventName(String event) {
		put(PARAM_ACCESS_EVENT_NAME, event);
	}

	@Override
	public String getAccessEventName() {
		return (String) get(PARAM_ACCESS_EVENT_NAME);
	}

	@Override
	public Boolean getResult() {
		// Returns null until a handler has called `setResult`.
		return (Boolean) get(PARAM_RESULT);
	}

	@Override
	public void setResult(boolean result) {
		put(PARAM_RESULT, result);
		// The context is marked completed as soon as any result, true or false, is stored.
		setCompleted();
	}

}
