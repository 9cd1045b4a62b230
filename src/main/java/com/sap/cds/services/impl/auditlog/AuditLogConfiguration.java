/*
 * Registers one audit log service and four handlers. The two personal data handlers share one
 * PersonalDataCaches instance. The security audit handler is bound to that same service, looked up
 * from the catalog by name.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.services.auditlog.AuditLogService;
import com.sap.cds.services.impl.application.SecurityAuditEventHandler;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/** Registers the default audit log service, the personal data handlers and the handlers of outboxed and security audit events. */
public class AuditLogConfiguration implements CdsRuntimeConfiguration {

	/**
	 * The same name is used both to create the service and to look it up in eventHandlers, so the
	 * two uses must stay equal.
	 */
	private static final String DEFAULT_NAME = "AuditLogService$Default";

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		configurer.service(new AuditLogServiceImpl(DEFAULT_NAME, configurer.getCdsRuntime()));
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		CdsRuntime runtime = configurer.getCdsRuntime();
		// A single cache object is handed to both personal data handlers.
		PersonalDataCaches caches = new PersonalDataCaches(runtime);
		configurer.eventHandler(new ApplicationServicePersonalDataHandler(caches, runtime));
		configurer.eventHandler(new PersistenceServicePersonalDataHandler(caches, runtime));
		configurer.eventHandler(new AuditLogOutboxHandler());
		// Looks up the service that services registered under DEFAULT_NAME, so that registration
		// must already have happened.
		configurer.eventHandler(new SecurityAuditEventHandler(runtime.getServiceCatalog().getService(AuditLogService.class, DEFAULT_NAME)));
	}
}
