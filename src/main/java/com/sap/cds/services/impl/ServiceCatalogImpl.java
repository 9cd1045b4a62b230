/*
 * Keeps services in a concurrent map keyed by name and finds them by name, by class, or both.
 * Registration stores whatever proxy the factory returns in place of the service, and rejects a
 * second service under a name already taken.
 */
package com.sap.cds.services.impl;

import com.sap.cds.services.Service;
import com.sap.cds.services.impl.cds.TypedCqnServiceFactory;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCatalogImpl implements ServiceCatalogSPI {

	private static final Logger logger = LoggerFactory.getLogger(ServiceCatalogImpl.class);

	/**
	 * ConcurrentHashMap rejects null keys, so a service with a null name fails registration and
	 * getService(null) throws instead of returning null.
	 */
	private final Map<String, Service> registeredServices = new ConcurrentHashMap<>();

	@Override
	public void register(Service service) {
		Objects.requireNonNull(service, "service is required");

		String serviceName = service.getName();
		Service maybeProxied = TypedCqnServiceFactory.createProxyIfAvailable(service);

		// putIfAbsent checks and inserts atomically, so of two concurrent registrations under one
		// name only the first succeeds.
		if (registeredServices.putIfAbsent(serviceName, maybeProxied) != null)
			throw new ErrorStatusException(CdsErrorStatuses.DUPLICATE_SERVICE, serviceName);

		logger.info("Registered service {}", serviceName);
		logger.debug("{} has type '{}'", serviceName, service.getClass().getName());
	}

	@Override
	public Service getService(String name) {
		return registeredServices.get(name);
	}

	@Override
	public <S extends Service> Stream<S> getServices(Class<S> serviceClass) {
		Objects.requireNonNull(serviceClass, "Class of the service is required");
		return registeredServices.values().stream().filter(s -> serviceClass.isInstance(s)).map(s -> (S) s);
	}

	@Override
	public <S extends Service> S getService(Class<S> serviceClass, String name) {
		Objects.requireNonNull(serviceClass, "Class of the service is required");
		Service service = getService(name);
		// Null when the name is unknown or the stored, possibly proxied, service is not of the
		// requested class.
		return (service != null && serviceClass.isInstance(service)) ? (S) service : null;
	}

	@Override
	public Stream<Service> getServices() {
		return registeredServices.values().stream();
	}
}
