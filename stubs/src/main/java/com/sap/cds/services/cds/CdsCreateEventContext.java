// Stand-in for the API this library is written against: typed view of the CREATE event of a CQN service.
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(CqnService.EVENT_CREATE)
public interface CdsCreateEventContext extends EventContext {

	static CdsCreateEventContext create(String entityName) {
		return EventContext.create(CdsCreateEventContext.class, entityName);
	}

	@Override
	CqnService getService();

	CqnInsert getCqn();

	void setCqn(CqnInsert cqn);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
