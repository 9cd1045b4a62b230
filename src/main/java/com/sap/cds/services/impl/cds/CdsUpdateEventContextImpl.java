/*
 * Update-event view over a generic event context. It keeps the update statement, its value sets
 * and the converted result as named parameters in the delegated context.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.impl.EventContextDelegator;
import com.sap.cds.services.utils.ResultUtils;

import java.util.Map;

public class CdsUpdateEventContextImpl extends EventContextDelegator implements CdsUpdateEventContext {

	/**
	 * The getters cast values stored under these keys, so any code writing them directly must
	 * store matching types.
	 */
	private static final String PARAM_CQN = "cqn";
	private static final String PARAM_CQN_VALUE_SETS = "cqnValueSets";
	private static final String PARAM_RESULT = "result";

	public CdsUpdateEventContextImpl(EventContext eventContext) {
		super(eventContext);
	}

	@Override
	public CqnService getService() {
		return (CqnService) super.getService();
	}

	@Override
	public CqnUpdate getCqn() {
		return (CqnUpdate) get(PARAM_CQN);
	}

	public void setCqn(CqnUpdate cqn) {
		put(PARAM_CQN, cqn);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterable<Map<String, Object>> getCqnValueSets() {
		// This is an unchecked cast. It returns whatever setCqnValueSets or other code placed
		// under the key.
		return (Iterable<Map<String, Object>>) get(PARAM_CQN_VALUE_SETS);
	}

	public void setCqnValueSets(Iterable<Map<String, Object>> valueSets) {
		put(PARAM_CQN_VALUE_SETS, valueSets);
	}

	@Override
	public Result getResult() {
		return (Result) get(PARAM_RESULT);
	}

	@Override
	public void setResult(Iterable<? extends Map<String, ?>> result) {
		// ResultUtils converts the rows so that getResult's cast to Result holds. Setting a result
		// also marks the context as completed.
		put(PARAM_RESULT, ResultUtils.convert(result));
		setCompleted();
	}

}
