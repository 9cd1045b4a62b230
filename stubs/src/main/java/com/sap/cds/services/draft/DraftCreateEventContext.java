// Stand-in for the API this library is written against: typed view of the create-draft-row event of a draft service.
package com.sap.cds.services.draft;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(DraftService.EVENT_DRAFT_CREATE)
public interface DraftCreateEventContext extends EventContext {

	static DraftCreateEventContext create(String entityName) {
		return EventContext.create(DraftCreateEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnInsert getCqn();

	void setCqn(CqnInsert cqn);

	/** Whether the new draft rows have an active counterpart (a draft made by edit). */
	boolean getHasActiveEntity();

	void setHasActiveEntity(boolean hasActiveEntity);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
