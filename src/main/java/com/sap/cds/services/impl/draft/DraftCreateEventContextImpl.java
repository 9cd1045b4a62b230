/*
 * Presents the draft CREATE event's insert, a hasActiveEntity flag and the result as typed values
 * over a generic EventContext. DraftServiceImpl.createDraft fills the insert and the flag before
 * it emits. The draftEdit handler passes true, because the draft copies an existing active row.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.draft.DraftCreateEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.impl.EventContextDelegator;
import com.sap.cds.services.utils.ResultUtils;

import java.util.Map;

/**
 * Typed view of a draft CREATE event; values are kept under fixed string keys via get and put.
 */
public class DraftCreateEventContextImpl extends EventContextDelegator implements DraftCreateEventContext {

	private static final String PARAM_CQN = "cqn";
	private static final String PARAM_HAS_ACTIVE_ENTITY = "hasActiveEntity";
	private static final String PARAM_RESULT = "result";

	public DraftCreateEventContextImpl(EventContext ctx) {
		super(ctx);
	}

	@Override
	public DraftService getService() {
		// The cast assumes the event runs on a DraftService.
		return (DraftService) super.getService();
	}

	@Override
	public CqnInsert getCqn() {
		return (CqnInsert) get(PARAM_CQN);
	}

	@Override
	public void setCqn(CqnInsert cqn) {
		put(PARAM_CQN, cqn);
	}

	@Override
	public boolean getHasActiveEntity() {
		// Unset counts as false: a new draft has no active entity.
		return Boolean.TRUE.equals(get(PARAM_HAS_ACTIVE_ENTITY));
	}

	@Override
	public void setHasActiveEntity(boolean hasActiveEntity) {
		// The flag is stored boxed; the getter maps any non-TRUE value to false.
		put(PARAM_HAS_ACTIVE_ENTITY, hasActiveEntity);
	}

	@Override
	public Result getResult() {
		return (Result) get(PARAM_RESULT);
	}

	@Override
	public void setResult(Iterable<? extends Map<String, ?>> result) {
		// The rows are converted into a Result, and the event is marked completed together with
		// it.
		put(PARAM_RESULT, ResultUtils.convert(result));
		setCompleted();
	}

}
