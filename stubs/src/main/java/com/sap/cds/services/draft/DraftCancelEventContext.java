// Stand-in for the API this library is written against: typed view of the cancel-draft event of a draft service.
package com.sap.cds.services.draft;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(DraftService.EVENT_DRAFT_CANCEL)
public interface DraftCancelEventContext extends EventContext {

	static DraftCancelEventContext create(String entityName) {
		return EventContext.create(DraftCancelEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnDelete getCqn();

	void setCqn(CqnDelete cqn);

	Iterable<Map<String, Object>> getCqnValueSets();

	void setCqnValueSets(Iterable<Map<String, Object>> valueSets);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
