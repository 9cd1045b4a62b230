package com.sap.cds.services.impl.outbox;

import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

public class OutboxConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		configurer.service(new InMemoryOutbox(InMemoryOutbox.DEFAULT_NAME, configurer.getCdsRuntime()));
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		configurer.eventHandler(new InMemoryOutboxStopHandler());
	}
}
