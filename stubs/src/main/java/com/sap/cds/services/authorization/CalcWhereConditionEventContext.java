// Stand-in for the API this library is written against: typed view of the event that computes the row filter of an event on an entity.
package com.sap.cds.services.authorization;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("CALC_WHERE_CONDITION")
public interface CalcWhereConditionEventContext extends EventContext {

	static CalcWhereConditionEventContext create() {
		return EventContext.create(CalcWhereConditionEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	String getEntityName();

	void setEntityName(String entityName);

	String getEventName();

	void setEventName(String eventName);

	CqnPredicate getResult();

	void setResult(CqnPredicate result);

}
