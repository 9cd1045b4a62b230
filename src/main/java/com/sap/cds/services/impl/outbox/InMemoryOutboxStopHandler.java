/*
 * On application stop, calls stop on every InMemoryOutbox found in the service catalog, so
 * in-memory outboxes end together with the application.
 */
package com.sap.cds.services.impl.outbox;

import com.sap.cds.services.application.ApplicationStoppedEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;

@ServiceName("ApplicationLifecycleService$Default")
public class InMemoryOutboxStopHandler implements EventHandler {

	@On
	protected void stopInMemoryOutbox(ApplicationStoppedEventContext context) {
		context.getCdsRuntime().getServiceCatalog().getServices(InMemoryOutbox.class).forEach(InMemoryOutbox::stop);
	}
}
