// Stand-in for the API this library is written against: typed view of the event that asks whether the user may call an action.
package com.sap.cds.services.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("ACTION_ACCESS")
public interface ActionAccessEventContext extends EventContext {

	static ActionAccessEventContext create() {
		return EventContext.create(ActionAccessEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	String getEntityName();

	void setEntityName(String entityName);

	String getActionName();

	void setActionName(String actionName);

	Boolean getResult();

	void setResult(boolean result);

}
