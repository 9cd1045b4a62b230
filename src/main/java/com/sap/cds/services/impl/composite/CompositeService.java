/*
 * Routes events to other services by matching event names against patterns built from the
 * configured routes. The constructor groups each configured event with its target service names,
 * turns each event into a matcher via CompositeUtils and logs the resulting routing table. Handler
 * registrations and emitted events are then forwarded through getDestinationService, which looks
 * the target up in the runtime's service catalog on every call.
 */
package com.sap.cds.services.impl.composite;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of composite-service.
 *
 */
public class CompositeService implements Service {
	private static final Logger logger = LoggerFactory.getLogger(CompositeService.class);

	private final String name;

	private final CdsRuntime runtime;

	/**
	 * Insertion order is kept, so patterns are tried in the order their events first appear in the
	 * routes, and the first matching pattern decides the target.
	 */
	private final Map<Pattern, Set<String>> eventMatcherToServices;

	public CompositeService(CdsProperties.Composite.CompositeServiceConfig config, CdsRuntime runtime) {
		this.eventMatcherToServices = new LinkedHashMap<>();
		this.name = config.getName();
		this.runtime = runtime;

		// Grouped by the literal event string, so two routes naming the same event merge their
		// services into one set.
		Map<String, Set<String>> eventToServices = new LinkedHashMap<>();
		config.getRoutes()
				.forEach(r -> r.getEvents()
						.forEach(e -> {
							Set<String> services = eventToServices.get(e);
							if (services == null) {
								services = new HashSet<>();
								eventToServices.put(e, services);
							}
							// A route without a service fails construction with an error naming
							// all events of that route.
							if (!StringUtils.isEmpty(r.getService())) {
								services.add(r.getService());
							} else {
								throw new ErrorStatusException(CdsErrorStatuses.NO_DESTINATION_SERVICE, String.join(", ", r.getEvents()), this.getName());
							}
						}));

		eventToServices.forEach((e, s) -> eventMatcherToServices.put(CompositeUtils.getEventMatcherRegexp(e), s));

		dump();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void on(String[] events, String[] entities, int order, Handler handler) {
		// Each event is resolved and registered separately, so one call can spread a handler over
		// several services; an unmatched event throws after earlier events in the array were
		// already registered.
		for (String event : events) {
			Service destinationService = getDestinationService(event);
			logger.debug("Delegated the composite service '{}' ON handler registration for event '{}' to service '{}'",
					this.getName(), event, destinationService.getName());
			destinationService.on(new String[] { event }, entities, order, handler);
		}
	}

	@Override
	public void before(String[] events, String[] entities, int order, Handler handler) {
		for (String event : events) {
			Service destinationService = getDestinationService(event);
			logger.debug("Delegated the composite service '{}' BEFORE handler registration for event '{}' to service '{}'",
					this.getName(), event, destinationService.getName());
			destinationService.before(new String[] { event }, entities, order, handler);
		}
	}

	@Override
	public void after(String[] events, String[] entities, int order, Handler handler) {
		for (String event : events) {
			Service destinationService = getDestinationService(event);
			logger.debug("Delegated the composite service '{}' AFTER handler registration for event '{}' to service '{}'",
					this.getName(), event, destinationService.getName());
			destinationService.after(new String[] { event }, entities, order, handler);
		}
	}

	@Override
	public void emit(EventContext context) {
		// The target is resolved per emit from the catalog, so a service registered after this
		// composite was built is still found.
		Service destinationService = getDestinationService(context.getEvent());
		logger.debug("Emitting the event '{}' on service '{}'", context.getEvent(), destinationService.getName());
		destinationService.emit(context);
	}

	protected Service getDestinationService(String event) {

		for (Map.Entry<Pattern, Set<String>> entry : eventMatcherToServices.entrySet()) {
			if (entry.getKey().matcher(event).matches()) {
				// if multiple services, use the first one found
				for (String service : entry.getValue()) {
					Service srv = runtime.getServiceCatalog().getService(service);
					if (srv != null) {
						return srv;
					} else {
						throw new ErrorStatusException(CdsErrorStatuses.NO_SERVICE_IN_CATALOG, service, this.getName());
					}
				}
			}
		}

		// Reached only when no pattern matches the event.
		throw new ErrorStatusException(CdsErrorStatuses.NO_DESTINATION_SERVICE, event, this.getName());
	}

	private void dump() {
		logger.debug("");
		logger.debug("-------- Composite Service '{}' Routing Table --------", this.getName());
		logger.debug("");
		// Prints each pattern's source with its target service names, in matching order.
		eventMatcherToServices.forEach((pattern, service) -> logger.debug("    {} -> {}", pattern.pattern(), Arrays.toString(service.toArray())));
		logger.debug("");
	}
}
