// Stand-in for the API this library is written against: typed view of the DELETE event of a CQN service.
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(CqnService.EVENT_DELETE)
public interface CdsDeleteEventContext extends EventContext {

	static CdsDeleteEventContext create(String entityName) {
		return EventContext.create(CdsDeleteEventContext.class, entityName);
	}

	@Override
	CqnService getService();

	CqnDelete getCqn();

	void setCqn(CqnDelete cqn);

	Iterable<Map<String, Object>> getCqnValueSets();

	void setCqnValueSets(Iterable<Map<String, Object>> valueSets);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
