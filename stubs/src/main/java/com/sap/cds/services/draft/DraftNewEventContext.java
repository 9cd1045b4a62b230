// Stand-in for the API this library is written against: typed view of the new-draft event of a draft service.
package com.sap.cds.services.draft;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(DraftService.EVENT_DRAFT_NEW)
public interface DraftNewEventContext extends EventContext {

	static DraftNewEventContext create(String entityName) {
		return EventContext.create(DraftNewEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnInsert getCqn();

	void setCqn(CqnInsert cqn);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
