// Stand-in for the API this library is written against: typed view of the event that asks whether the user may send an event to a service.
package com.sap.cds.services.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("SERVICE_ACCESS")
public interface ServiceAccessEventContext extends EventContext {

	static ServiceAccessEventContext create() {
		return EventContext.create(ServiceAccessEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	String getAccessServiceName();

	void setAccessServiceName(String serviceName);

	String getAccessEventName();

	void setAccessEventName(String eventName);

	Boolean getResult();

	void setResult(boolean result);

}
