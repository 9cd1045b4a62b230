// Stand-in for the API this library is written against: typed view of the edit (active to draft) event of a draft service.
package com.sap.cds.services.draft;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("draftEdit")
public interface DraftEditEventContext extends EventContext {

	static DraftEditEventContext create(String entityName) {
		return EventContext.create(DraftEditEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnSelect getCqn();

	void setCqn(CqnSelect cqn);

	Map<String, Object> getCqnNamedValues();

	void setCqnNamedValues(Map<String, Object> namedValues);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
