/*
 * Invocation handler behind an outboxed service proxy. Scheduling methods go to the schedulable.
 * Every other call runs on the wrapped service while its SPI carries the chosen outbox and
 * schedule. When that outbox is not in-memory, provider-tenant persistence is off and the current
 * user has no tenant, the in-memory outbox is chosen instead. The outbox info is cleared after
 * every call, whether it succeeds or fails.
 */
package com.sap.cds.services.impl.outbox;

import com.sap.cds.services.Service;
import com.sap.cds.services.impl.ServiceSPI;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.outbox.Schedulable;
import com.sap.cds.services.outbox.Schedule;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OutboxedServiceInvocationHandler<S extends Service> implements InvocationHandler {

	private final OutboxService outboxService;
	private final Schedule schedule;
	private final S service;
	private final ServiceSPI serviceSPI;
	private final Schedulable<Service> schedulable;
	private final CdsRuntime runtime;

	public OutboxedServiceInvocationHandler(OutboxService outboxService, Schedule schedule,
	        S service, Schedulable<Service> schedulable, CdsRuntime runtime) {
		this.outboxService = outboxService;
		this.schedule = schedule;
		this.service = service;
		this.serviceSPI = CdsServiceUtils.getServiceSPI(service);
        this.schedulable = schedulable;
        this.runtime = runtime;
		// A service without an SPI cannot be proxied, because there would be nowhere to set the
		// outbox info.
		if (serviceSPI == null) {
			throw new ErrorStatusException(CdsErrorStatuses.SERVICE_HAS_NO_SERVICESPI, service.getName());
		}
	}

	public boolean matches(OutboxService outboxService, Schedule schedule) {
		// Reference comparison: a handler matches only the exact outbox and schedule instances it
		// was built with.
		return this.outboxService == outboxService && this.schedule == schedule;
	}

	public S getDelegatedService() {
		return service;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

	    if (OutboxedServiceProxyUtils.isSchedulableMethod(method)) {
	        // Scheduling methods are answered by the schedulable and never reach the outbox logic
	        // below.
	        return method.invoke(schedulable, args);
	    }

		OutboxService targetOutbox = outboxService;
		boolean providerTenantPersistence = runtime.getEnvironment().getCdsProperties().getOutbox().getProviderTenant().isEnabled();
		if (!(outboxService instanceof InMemoryOutbox) && !providerTenantPersistence
				&& RequestContext.getCurrent(runtime).getUserInfo().getTenant() == null) {
			// outbox entries without tenant are only kept in the in-memory outbox
			targetOutbox = runtime.getServiceCatalog().getService(InMemoryOutbox.class, "OutboxService$InMemory");
		}

		try {
			serviceSPI.setOutboxInfo(new ServiceSPI.OutboxInfo(targetOutbox, schedule));
			return method.invoke(service, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the exception the service itself
			// threw.
			throw e.getTargetException();
		} finally {
			// Runs in finally so the outbox info is reset even when the call throws, and later
			// calls do not inherit stale outbox info.
			serviceSPI.setOutboxInfo(null);
		}
	}
}
