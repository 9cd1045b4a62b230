// Stand-in for the API this library is written against: typed view of the patch-draft event of a draft service.
package com.sap.cds.services.draft;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(DraftService.EVENT_DRAFT_PATCH)
public interface DraftPatchEventContext extends EventContext {

	static DraftPatchEventContext create(String entityName) {
		return EventContext.create(DraftPatchEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnUpdate getCqn();

	void setCqn(CqnUpdate cqn);

	Iterable<Map<String, Object>> getCqnValueSets();

	void setCqnValueSets(Iterable<Map<String, Object>> valueSets);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
