package com.sap.cds.services.impl.messaging.composite;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.composite.CompositeService;
import com.sap.cds.services.messaging.MessagingService;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.Map;

/**
 * Messaging over several messaging services: each topic goes to the member service of the first
 * route whose events match it, and so do the handlers registered for it.
 */
public class MessagingCompositeService extends CompositeService implements MessagingService {

	public static final String NAME = "MessagingService$Composite";

	public MessagingCompositeService(CdsProperties.Composite.CompositeServiceConfig config, CdsRuntime runtime) {
		super(config, runtime);
	}

	@Override
	public void emit(String topic, Map<String, Object> data, Map<String, Object> headers) {
		((MessagingService) getDestinationService(topic)).emit(topic, data, headers);
	}
}
