/*
 * Provides the start helper used by the other tests in this package and checks what a started
 * runtime contains. start walks the configurer through its steps: model, service configurations,
 * the extra "demo" service, handler configurations, the given handlers, provider configurations
 * and complete. The test attaches a java.util.logging handler to the properties logger during
 * start to check that only changed properties are logged.
 */
package com.sap.cds.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.Service;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.impl.application.CdsPropertiesLogger;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

class RuntimeStartTest {

	/**
	 * Handlers are added after eventHandlerConfigurations and before providerConfigurations,
	 * following the configurer's step order.
	 */
	static CdsRuntime start(Map<String, Object> properties, Object... handlers) {
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(properties))
				.cdsModel("model.csn").serviceConfigurations();
		configurer.service(Service.create("demo"));
		configurer.eventHandlerConfigurations();
		for (Object handler : handlers) {
			configurer.eventHandler(handler);
		}
		return configurer.providerConfigurations().complete();
	}

	@Test
	void startLoadsModelRegistersServicesAndLogsChangedProperties() {
		Logger logger = Logger.getLogger(CdsPropertiesLogger.class.getName());
		StringBuilder log = new StringBuilder();
		Handler handler = new Handler() {

			@Override
			public void publish(LogRecord record) {
				log.append(record.getMessage()).append('\n');
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// FINE lets the property records reach the handler; the finally block detaches it even if
		// start fails, since the logger is shared for the whole JVM.
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		CdsRuntime runtime;
		try {
			runtime = start(Map.of("cds.errors.combined", false));
		} finally {
			logger.removeHandler(handler);
		}
		assertNotNull(runtime.getCdsModel().findEntity("CatalogService.Books").orElse(null));
		assertNotNull(runtime.getServiceCatalog().getService(ApplicationLifecycleService.class, ApplicationLifecycleService.DEFAULT_NAME));
		assertSame("demo", runtime.getServiceCatalog().getService("demo").getName());
		assertNotNull(runtime.getServiceCatalog().getService("PersistenceService$Default"));
		assertNotNull(runtime.getServiceCatalog().getService("OutboxService$InMemory"));
		String logged = log.toString();
		// Only cds.errors.combined differs from its default, logged with value and default; one
		// occurrence of "'cds." splits the log into two pieces, so length minus one is 1.
		assertTrue(logged.contains("'cds.errors.combined': 'false' (default: 'true')"), logged);
		assertEquals(1, logged.split("'cds\\.").length - 1, logged);
	}
}
