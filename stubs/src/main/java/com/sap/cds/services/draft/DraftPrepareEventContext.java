// Stand-in for the API this library is written against: typed view of the prepare event of a draft service.
package com.sap.cds.services.draft;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("draftPrepare")
public interface DraftPrepareEventContext extends EventContext {

	static DraftPrepareEventContext create(String entityName) {
		return EventContext.create(DraftPrepareEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnSelect getCqn();

	void setCqn(CqnSelect cqn);

	Map<String, Object> getCqnNamedValues();

	void setCqnNamedValues(Map<String, Object> namedValues);

	String getSideEffectsQualifier();

	void setSideEffectsQualifier(String sideEffectsQualifier);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
