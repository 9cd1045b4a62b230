package com.sap.cds.services.impl.handlerregistry;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.impl.handlerregistry.resolver.ArgumentResolver;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for handler registration.
 */
public class HandlerRegistryTools {

	private static final Logger logger = LoggerFactory.getLogger(HandlerRegistryTools.class);

	private HandlerRegistryTools() {
	}

	/**
	 * Registers a single instance on a single service
	 *
	 * @param instance
	 *          the intance to register
	 * @param service
	 *          service to register for
	 * @param <T>
	 *          the type of service to register to
	 */
	public static <T> void registerInstance(Object instance, Service service) {
		// The target service is given, so no service name is required; the supplier returns the
		// same instance for every event.
		AnnotatedHandlerMethodsFinder ahmf = new AnnotatedHandlerMethodsFinder(instance.getClass());
		for (HandlerDescriptor hd : ahmf.getHandlerDescriptors()) {
			for (AnnotationDescriptor ad : hd.getAnnotations()) {
				register(ad, hd, () -> instance, Stream.of(service), false);
			}
		}
	}

	/**
	 * Scans a handler class for handler methods and registers them on services.
	 *
	 * @param handlerClass
	 *          the handler class
	 * @param factory
	 *          the instance factory for handler class
	 * @param serviceCatalog
	 *          catalog to be used
	 */
	public static <T> void registerClass(Class<T> handlerClass, Supplier<T> factory, ServiceCatalog serviceCatalog) {
		// The factory is called on every event, so whether instances are shared depends on the
		// supplier.
		AnnotatedHandlerMethodsFinder ahmf = new AnnotatedHandlerMethodsFinder(handlerClass);
		for (HandlerDescriptor hd : ahmf.getHandlerDescriptors()) {
			for (AnnotationDescriptor ad : hd.getAnnotations()) {
				register(ad, hd, factory, serviceCatalog.getServices(), true);
			}
		}
	}

	/*
	 * Registers a single handler description on all services that match.
	 */
	private static <T> void register(AnnotationDescriptor ad, HandlerDescriptor hd, Supplier<T> factory,
			Stream<Service> availableServices,
			boolean requireServiceConfig) {
		//
		// analyze "on" part of the annotation
		//

		// determine service names (from annotation or default)
		String[] lDefaultServiceNames = hd.getDefaultServiceNames();
		// Precedence: names from the annotation, then the class default, otherwise no name filter,
		// which is an error when requireServiceConfig is set.
		String[] serviceNames = ad.getServiceNames();
		Collection<String> names;
		if (StringUtils.notEmpty(serviceNames) != null) {
			names = EventPredicateTools.toMatchCollection(serviceNames);
		} else if (StringUtils.notEmpty(lDefaultServiceNames) != null) {
			names = EventPredicateTools.toMatchCollection(lDefaultServiceNames);
		} else {
			if (requireServiceConfig) {
				throw new ErrorStatusException(CdsErrorStatuses.HANDLER_SERVICE_REQUIRED, hd.getMethodName());
			}
			names = Collections.emptyList();
		}

		// determine required types (from annotation or default)
		Class<?>[] lDefaultServiceTypes = hd.getDefaultServiceTypes();
		// Types follow the same precedence; none means no type filter.
		Class<?>[] serviceTypes = ad.getServiceTypes();
		Collection<Class<?>> types;
		if (serviceTypes.length > 0) {
			types = Arrays.asList(serviceTypes);
		} else if (lDefaultServiceTypes.length > 0) {
			types = Arrays.asList(lDefaultServiceTypes);
		} else {
			types = Collections.emptyList();
		}

		//
		// apply wildcards, resolve all matching services
		//

		Stream<Service> theServices = availableServices.map(OutboxService::unboxed);

		// A service must match one of the names and be assignable to one of the types; an empty
		// criterion is skipped.
		if (!names.isEmpty()) {
			theServices = theServices
					.filter((Service service) -> names.contains(service.getName()));
		}

		if (!types.isEmpty()) {
			theServices = theServices
					.filter(service -> types.stream()
							.anyMatch(type -> type.isAssignableFrom(service.getClass())));
		}

		List<Service> services = theServices.toList();
		// No match only warns, before events are checked, so a missing event is not reported in
		// that case.
		if (services.isEmpty()) {
			logger.warn("Failed to register handler method '" + hd.getMethodName()
					+ "': Could not find any matching service.");
			return;
		}

		//
		// analyze events or fail
		//
		String[] events = hd.getEffectiveEvents(ad);
		if (StringUtils.notEmpty(events) == null) {
			throw new ErrorStatusException(CdsErrorStatuses.HANDLER_EVENT_REQUIRED, hd.getMethodName());
		}

		String[] entities = hd.getEffectiveEntities(ad);

		//
		// finally register handler on all matching services
		//
		services.forEach(service -> {
			switch (ad.getPhase()) {
			case BEFORE:
				// Each service and phase gets its own DescribedHandler sharing the descriptor and
				// factory.
				service.before(events, entities, hd.getOrder(), new DescribedHandler<>(hd, factory));
				break;

			case ON:
				service.on(events, entities, hd.getOrder(), new DescribedHandler<>(hd, factory));
				break;

			case AFTER:
				service.after(events, entities, hd.getOrder(), new DescribedHandler<>(hd, factory));
				break;

			default:
				break;
			}
		});
	}

	/**
	 * Final handler instance, created from a handler descriptor
	 *
	 * @param <T>
	 *          the handler class
	 */
	private static final class DescribedHandler<T> implements Handler {

		private final HandlerDescriptor hd;

		private final Supplier<T> factory;

		DescribedHandler(HandlerDescriptor hd, Supplier<T> factory) {
			this.hd = hd;
			this.factory = factory;
		}

		@Override
		public void process(EventContext context) {
			try {
				List<ArgumentResolver> argumentResolvers = hd.getArgumentResolvers();

				// Slot 0 is the receiver, matching the spreader built with parameter count + 1.
				Object[] arguments = new Object[argumentResolvers.size() + 1];
				arguments[0] = factory.get();
				for (int i = 0; i < argumentResolvers.size(); i++) {
					arguments[i + 1] = argumentResolvers.get(i).resolve(context);
				}

				Object returnValue = hd.getMethodHandle().invoke(arguments);

				hd.getReturnResolver().resolve(returnValue, context);

			} catch (Throwable e) {
				// Rethrows the original throwable, checked ones included, without wrapping.
				throw throwAsUnchecked(e);
			}
		}

		@Override
		public String toString() {
			return hd.getMethodName();
		}
	}

	// workaround to throw checked exception from Handler::process implementation
	private static RuntimeException throwAsUnchecked(Throwable t) {
		// The unchecked cast is erased, so t is thrown as is; the return type only lets callers
		// write "throw" and never yields a value.
		return HandlerRegistryTools.<RuntimeException> _throwAsUnchecked(t);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E _throwAsUnchecked(Throwable t) throws E {
		throw (E) t;
	}
}
