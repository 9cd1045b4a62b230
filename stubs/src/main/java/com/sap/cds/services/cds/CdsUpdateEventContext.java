// Stand-in for the API this library is written against: typed view of the UPDATE event of a CQN service.
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(CqnService.EVENT_UPDATE)
public interface CdsUpdateEventContext extends EventContext {

	static CdsUpdateEventContext create(String entityName) {
		return EventContext.create(CdsUpdateEventContext.class, entityName);
	}

	@Override
	CqnService getService();

	CqnUpdate getCqn();

	void setCqn(CqnUpdate cqn);

	Iterable<Map<String, Object>> getCqnValueSets();

	void setCqnValueSets(Iterable<Map<String, Object>> valueSets);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
