// Stand-in for the API this library is written against: typed view of the UPSERT event of a CQN service.
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(CqnService.EVENT_UPSERT)
public interface CdsUpsertEventContext extends EventContext {

	static CdsUpsertEventContext create(String entityName) {
		return EventContext.create(CdsUpsertEventContext.class, entityName);
	}

	@Override
	CqnService getService();

	CqnUpsert getCqn();

	void setCqn(CqnUpsert cqn);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
