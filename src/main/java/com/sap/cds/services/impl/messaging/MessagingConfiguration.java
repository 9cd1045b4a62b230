/*
 * Registers the messaging and composite services named in the runtime's properties, one service
 * per entry. It then attaches lifecycle handlers that start and stop those services. Services are
 * registered in services(), but eventHandlers() only reads the catalog when the lifecycle events
 * fire, so the lookups run after registration has finished.
 */
package com.sap.cds.services.impl.messaging;

import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.composite.CompositeService;
import com.sap.cds.services.impl.messaging.composite.MessagingCompositeService;
import com.sap.cds.services.impl.messaging.file.FileBasedMessagingService;
import com.sap.cds.services.impl.messaging.local.LocalMessagingService;
import com.sap.cds.services.messaging.service.AbstractMessagingService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the messaging services of cds.messaging.services by kind and the composite services of
 * cds.composite.services; the one named "MessagingService$Composite" routes messaging. The
 * messaging services start listening when the application is prepared.
 */
public class MessagingConfiguration implements CdsRuntimeConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(MessagingConfiguration.class);

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		CdsRuntime runtime = configurer.getCdsRuntime();
		CdsProperties properties = runtime.getEnvironment().getCdsProperties();
		// Each messaging entry is dispatched by its kind, and only the local and file-based kinds
		// produce a service. Any other kind is logged and skipped, so a misspelled kind leaves the
		// service absent instead of failing startup.
		properties.getMessaging().getServices().values().forEach(config -> {
			if (LocalMessagingService.LOCAL_KIND.equals(config.getKind())) {
				configurer.service(new LocalMessagingService(config, runtime));
			} else if (FileBasedMessagingService.FILE_KIND.equals(config.getKind())) {
				configurer.service(new FileBasedMessagingService(config, runtime));
			} else {
				logger.warn("Messaging service '{}' has the unknown kind '{}' and is not created", config.getName(), config.getKind());
			}
		});
		// Every composite entry becomes a plain CompositeService, except the one whose name equals
		// MessagingCompositeService.NAME, which becomes the messaging subclass that can emit.
		properties.getComposite().getServices().values().forEach(config -> configurer.service(MessagingCompositeService.NAME.equals(config.getName())
				? new MessagingCompositeService(config, runtime) : new CompositeService(config, runtime)));
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		ServiceCatalog catalog = configurer.getCdsRuntime().getServiceCatalog();
		ApplicationLifecycleService lifecycle = catalog.getService(ApplicationLifecycleService.class, ApplicationLifecycleService.DEFAULT_NAME);
		// Without the default lifecycle service no handler is attached, so messaging services are
		// never initialised and file-based services are never stopped.
		if (lifecycle != null) {
			lifecycle.after(ApplicationLifecycleService.EVENT_APPLICATION_PREPARED, null,
					context -> catalog.getServices(AbstractMessagingService.class).forEach(AbstractMessagingService::init));
			lifecycle.after(ApplicationLifecycleService.EVENT_APPLICATION_STOPPED, null,
					context -> catalog.getServices(FileBasedMessagingService.class).forEach(FileBasedMessagingService::stop));
		}
	}
}
