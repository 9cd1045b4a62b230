/*
 * Default On handler for the application-prepared lifecycle event. It logs build information from
 * the runtime environment's CDS properties and then marks the event completed.
 */
package com.sap.cds.services.impl.application;

import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.application.ApplicationPreparedEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.BuildInfo;

/**
 * the default event handler for application lifecycle events.
 */
@ServiceName(value = "*", type = ApplicationLifecycleService.class)
public class ApplicationLifecycleDefaultOnHandler implements EventHandler {
	@On
	@HandlerOrder(11000)
	void defaultApplicationPrepared(ApplicationPreparedEventContext context) {
		BuildInfo.log(context.getCdsRuntime().getEnvironment().getCdsProperties());
		// Completion comes only after logging, so an exception from BuildInfo.log leaves the event
		// uncompleted.
		context.setCompleted();
	}
}
