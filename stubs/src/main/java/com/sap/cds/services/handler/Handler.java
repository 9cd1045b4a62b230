// Stand-in for the API this library is written against: a handler registered for events of a service.
package com.sap.cds.services.handler;

import com.sap.cds.services.EventContext;

@FunctionalInterface
public interface Handler {
	void process(EventContext context);
}
