/*
 * Presents the draft CANCEL event's delete statement, its parameter value sets and its result as
 * typed values over a generic EventContext. Getters cast the stored objects, so a wrong type
 * surfaces only when it is read. DraftServiceImpl.cancelDraft fills the statement and value sets,
 * emits, and returns the result.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.draft.DraftCancelEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.impl.EventContextDelegator;
import com.sap.cds.services.utils.ResultUtils;

import java.util.Map;

/**
 * Typed view of a draft CANCEL event; values are kept under fixed string keys via get and put.
 */
public class DraftCancelEventContextImpl extends EventContextDelegator implements DraftCancelEventContext {

	private static final String PARAM_CQN = "cqn";
	private static final String PARAM_CQN_VALUE_SETS = "cqnValueSets";
	private static final String PARAM_RESULT = "result";

	public DraftCancelEventContextImpl(EventContext ctx) {
		super(ctx);
	}

	@Override
	public DraftService getService() {
		// The cast assumes the event runs on a DraftService.
		return (DraftService) super.getService();
	}

	@Override
	public CqnDelete getCqn() {
		return (CqnDelete) get(PARAM_CQN);
	}

	@Override
	public void setCqn(CqnDelete cqn) {
		put(PARAM_CQN, cqn);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterable<Map<String, Object>> getCqnValueSets() {
		// Returns null when nothing was set; cancelDraft sets whatever iterable its caller passes.
		return (Iterable<Map<String, Object>>) get(PARAM_CQN_VALUE_SETS);
	}

	@Override
	public void setCqnValueSets(Iterable<Map<String, Object>> cqnValueSets) {
		put(PARAM_CQN_VALUE_SETS, cqnValueSets);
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
