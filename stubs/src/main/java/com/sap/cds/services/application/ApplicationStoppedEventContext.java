// Stand-in for the API this library is written against: the event that the application is stopped.
package com.sap.cds.services.application;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(ApplicationLifecycleService.EVENT_APPLICATION_STOPPED)
public interface ApplicationStoppedEventContext extends EventContext {

	static ApplicationStoppedEventContext create() {
		return EventContext.create(ApplicationStoppedEventContext.class, null);
	}
}
