// Stand-in for the API this library is written against: typed view of the event that asks whether the user may send an event to an entity.
package com.sap.cds.services.authorization;

import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("ENTITY_ACCESS")
public interface EntityAccessEventContext extends EventContext {

	static EntityAccessEventContext create() {
		return EventContext.create(EntityAccessEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	String getAccessEntityName();

	void setAccessEntityName(String entityName);

	String getAccessEventName();

	void setAccessEventName(String eventName);

	CqnStatement getAccessQuery();

	void setAccessQuery(CqnStatement query);

	Boolean getResult();

	void setResult(boolean result);

}
