// Stand-in for the API this library is written against: typed view of the READ event of a CQN service.
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(CqnService.EVENT_READ)
public interface CdsReadEventContext extends EventContext {

	static CdsReadEventContext create(String entityName) {
		return EventContext.create(CdsReadEventContext.class, entityName);
	}

	@Override
	CqnService getService();

	CqnSelect getCqn();

	void setCqn(CqnSelect cqn);

	Map<String, Object> getCqnNamedValues();

	void setCqnNamedValues(Map<String, Object> namedValues);

	Result getResult();

	void setResult(Iterable<? extends Map<String, ?>> result);

}
