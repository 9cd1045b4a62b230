// Stand-in for the API this library is written against: the event that the application is prepared.
package com.sap.cds.services.application;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(ApplicationLifecycleService.EVENT_APPLICATION_PREPARED)
public interface ApplicationPreparedEventContext extends EventContext {

	static ApplicationPreparedEventContext create() {
		return EventContext.create(ApplicationPreparedEventContext.class, null);
	}
}
