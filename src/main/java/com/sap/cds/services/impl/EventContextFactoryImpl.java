/*
 * Creates event contexts by directly constructing EventContextImpl from the event name and entity
 * name.
 */
package com.sap.cds.services.impl;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventContextFactory;

public class EventContextFactoryImpl implements EventContextFactory {

	@Override
	public EventContext create(String event, String entityName) {
		return new EventContextImpl(event, entityName);
	}

}
