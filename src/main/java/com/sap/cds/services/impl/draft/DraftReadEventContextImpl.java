/*
 * Typed view over a generic event context for reading drafts, holding the select statement, its
 * named values and the result as parameters of the wrapped context. Reads cast the stored object
 * back to its type, and storing a result converts it and completes the event.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.draft.DraftReadEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.impl.EventContextDelegator;
import com.sap.cds.services.utils.ResultUtils;

import java.util.Map;

public class DraftReadEventContextImpl extends EventContextDelegator implements DraftReadEventContext {

	private static final String PARAM_CQN = "cqn";
	private static final String PARAM_CQN_NAMED_VALUES = "cqnNamedValues";
	private static final String PARAM_RESULT = "result";
	
	public DraftReadEventContextImpl(EventContext ctx) {
		super(ctx);
	}

	@Override
	public DraftService getService() {
		return (DraftService) super.getService();
	}

	@Override
	public CqnSelect getCqn() {
		// The cast throws ClassCastException if something other than a select statement was stored
		// under "cqn".
		return (CqnSelect) get(PARAM_CQN);
	}

	@Override
	public void setCqn(CqnSelect cqn) {
		put(PARAM_CQN, cqn);
	}

	@Override
	public Map<String, Object> getCqnNamedValues() {
		// Unchecked generic cast: null when absent, and entry types are not checked on read.
		return (Map<String, Object>) get(PARAM_CQN_NAMED_VALUES);
	}

	@Override
	public void setCqnNamedValues(Map<String, Object> cqnNamedValues) {
		put(PARAM_CQN_NAMED_VALUES, cqnNamedValues);
	}

	@Override
	public Result getResult() {
		return (Result) get(PARAM_RESULT);
	}

	@Override
	public void setResult(Iterable<? extends Map<String, ?>> result) {
		// Conversion comes first so getResult can cast the stored value to Result.
		put(PARAM_RESULT, ResultUtils.convert(result));
		// Marks completion only after the result is stored.
		setCompleted();
	}

}
