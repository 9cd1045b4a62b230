// Stand-in for the API this library is written against: typed view of the event that asks whether the user may call a function.
package com.sap.cds.services.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("FUNCTION_ACCESS")
public interface FunctionAccessEventContext extends EventContext {

	static FunctionAccessEventContext create() {
		return EventContext.create(FunctionAccessEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	String getEntityName();

	void setEntityName(String entityName);

	String getFunctionName();

	void setFunctionName(String functionName);

	Boolean getResult();

	void setResult(boolean result);

}
