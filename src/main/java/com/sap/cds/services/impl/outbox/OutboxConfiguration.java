package com.sap.cds.services.impl.outbox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.outbox.persistence.PersistentOutbox;
import com.sap.cds.services.impl.outbox.persistence.PersistentOutboxLifecycleHandler;
import com.sap.cds.services.impl.outbox.persistence.TaskScheduler;
import com.sap.cds.services.impl.outbox.persistence.TenantCollectTaskHandler;
import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/** Creates the in-memory outbox and the persistent outboxes of cds.outbox.services, with the handlers that run them. */
public class OutboxConfiguration implements CdsRuntimeConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(OutboxConfiguration.class);

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		CdsRuntime runtime = configurer.getCdsRuntime();
		configurer.service(new InMemoryOutbox(InMemoryOutbox.DEFAULT_NAME, runtime));

		CdsProperties.Outbox config = runtime.getEnvironment().getCdsProperties().getOutbox();
		if (config.getServices().isEmpty()) {
			return;
		}
		if (runtime.getCdsModel().findEntity(Messages_.CDS_NAME).isEmpty()) {
			logger.warn("No persistent outbox is created: the model lacks entity '{}'", Messages_.CDS_NAME);
			return;
		}
		// one scheduler runs the collection tasks of all outboxes
		TaskScheduler scheduler = config.getPersistent().getScheduler().isEnabled() ? new TaskScheduler() : null;
		// the shared outbox comes first: the others look it up when they are created
		String shared = config.getPersistent().getScheduler().getHotTenantTask().getSharedOutbox();
		List<CdsProperties.Outbox.OutboxServiceConfig> services = new ArrayList<>(config.getServices().values());
		services.sort((a, b) -> Boolean.compare(!a.getName().equals(shared), !b.getName().equals(shared)));
		// the tenants are those of the tenant provider service, asked at each collection
		Supplier<List<String>> tenants = () -> runtime.requestContext().systemUserProvider().run(r -> {
			return r.getServiceCatalog().getService(TenantProviderService.class, "TenantProviderService$Default").readTenants();
		});
		for (CdsProperties.Outbox.OutboxServiceConfig service : services) {
			configurer.service(new PersistentOutbox(service.getName(), service, runtime, scheduler, tenants));
		}
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		configurer.eventHandler(new InMemoryOutboxStopHandler());
		configurer.eventHandler(new PersistentOutboxLifecycleHandler());
		configurer.eventHandler(new TenantCollectTaskHandler());
	}
}
