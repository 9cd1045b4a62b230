/*
 * Builds application services from the service definitions of the CDS model and registers the
 * generic handlers they need, as one runtime configuration. applicationServiceConfigs streams the
 * model's services through a predicate and maps each qualified name to the configs bound to that
 * model, or to a single default config. It drops any config whose name is already in the service
 * catalog. services wraps each remaining config with DraftServiceImpl.create, and eventHandlers
 * registers validation, authorization and outbound-event handlers only when the catalog holds at
 * least one ApplicationService.
 */
package com.sap.cds.services.impl.cds;

import com.google.common.base.Suppliers;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.RemoteService;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.environment.CdsProperties.Application.ApplicationServiceConfig;
import com.sap.cds.services.impl.draft.DraftServiceImpl;
import com.sap.cds.services.impl.messaging.message.CdsMessagingUtils;
import com.sap.cds.services.messaging.MessagingService;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatically generate {@link ApplicationService}s and also register handlers.
 * 
 * @see AbstractCdsDefinedService
 * @see CdsProperties.Application
 */
public class ApplicationServiceConfiguration implements CdsRuntimeConfiguration
{
	private static final Logger logger = LoggerFactory.getLogger(ApplicationServiceConfiguration.class);

	@Override
	public int order()
	{
		return 100;
	}

	public static Stream<ApplicationServiceConfig> applicationServiceConfigs(CdsRuntimeConfigurer configurer,
			Predicate<? super CdsService> servicePredicate)
	{
		// appConfig is read for configs keyed by model (getServicesByModel) and by service name
		// (getService, getServices).
		CdsProperties.Application appConfig = configurer.getCdsRuntime().getEnvironment().getCdsProperties().getApplication();
		ServiceCatalog catalog = configurer.getCdsRuntime().getServiceCatalog();

		return configurer.getCdsRuntime().getCdsModel().services()
				.filter(servicePredicate)
				.map(s -> s.getQualifiedName())
				.flatMap(name -> {
					// find all service configs that define the model of the service
					List<ApplicationServiceConfig> serviceConfigs = appConfig.getServicesByModel(name);

					// if there are none, then it means that the service is supposed to be auto-bound to
					// its default model, unless maybe there is also configuration for an application
					// service of the same name.
					//
					if (serviceConfigs.isEmpty()) {
						// This config counts as explicitly configured only if it is among
						// appConfig.getServices().values(). Otherwise it is kept only when no
						// RemoteService in the catalog uses a definition with this qualified name.
						// For example, an unconfigured definition already bound by a remote
						// service yields no application service.
						ApplicationServiceConfig config = appConfig.getService(name);

						// ensure that the service was not explicitly configured with another model and, unless it is
						// explicitly configured, that no remote service already uses this service definition
						if (
							config.getModel() == null &&
							(appConfig.getServices().values().contains(config) ||
									!catalog.getServices(RemoteService.class).anyMatch(s -> s.getDefinition().getQualifiedName().equals(name)))) {
							// A config that names its own model is skipped here, because that
							// config is picked up under its model's name instead.
							return Stream.of(config);
						}
					} else {
						// Several configs may bind the same model, so one definition can yield
						// several services.
						return serviceConfigs.stream();
					}
					return Stream.empty();
				})
				// ignore a service that was programmatically declared
				//
				.filter(
						c -> configurer.getCdsRuntime().getServiceCatalog().getService(
								c.getName()) == null);
	}

	@Override
	public void services(CdsRuntimeConfigurer configurer)
	{
		// The predicate s -> true accepts every model service; other callers of this public static
		// method can pass a narrower predicate.
		applicationServiceConfigs(configurer, s -> true)
				.map(c -> DraftServiceImpl.create(c, configurer.getCdsRuntime()))
				.forEach(configurer::service);
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer)
	{
		// Without any ApplicationService in the catalog, none of the handlers below, including the
		// authorization handlers, are registered.
		if (configurer.getCdsRuntime().getServiceCatalog().getServices(ApplicationService.class).findAny().isPresent()) {
			
			configurer
					.eventHandler(new ApplicationDefaultOnHandler())
					.eventHandler(new CapabilitiesHandler())
					.eventHandler(new SingletonHandler())
					.eventHandler(new ReadOnlyHandler(configurer.getCdsRuntime()))
					.eventHandler(new MandatoryHandler())
					.eventHandler(new RangeAssertionHandler())
					.eventHandler(new FormatAssertionHandler(configurer.getCdsRuntime()))
					.eventHandler(new EnumAssertionHandler())
					.eventHandler(new ValidationErrorHandler())
					.eventHandler(new TargetAssertionHandler())
					.eventHandler(new NotNullHandler());

			// The four authorization handlers are added only when authorization is enabled;
			// otherwise a prominent warning is logged instead.
			if (configurer.getCdsRuntime().getEnvironment().getCdsProperties().getSecurity().getAuthorization().isEnabled()) {
				configurer
						.eventHandler(new AuthorizationHandler())
						.eventHandler(new InstanceBasedAuthorizationRejectionHandler(configurer.getCdsRuntime()))
						.eventHandler(new InstanceBasedAuthorizationHandler(configurer.getCdsRuntime()))
						.eventHandler(new InstanceBasedAuthorizationPayloadHandler());
			} else {
				logger.info("*************************************************************************");
				logger.info("*  Generic authorization handler is disabled by the configuration.      *");
				logger.info("*                 !!! NEVER USE IN PRODUCTIVE MODE !!!                  *");
				logger.info("*************************************************************************");
			}
			// ImplicitSortingHandler is registered only when implicit sorting is enabled in the
			// query properties.
			if (configurer.getCdsRuntime().getEnvironment().getCdsProperties().getQuery().getImplicitSorting().isEnabled()) {
				configurer
						.eventHandler(new ImplicitSortingHandler());
			}

			// Guava's memoize runs the lookup and its log line at most once, on the first declared
			// event, and caches the result even when it is null. No lookup happens if no service
			// declares events.
			Supplier<MessagingService> messagingServiceSupplier = Suppliers.memoize(() ->
			{
				MessagingService messagingService = CdsMessagingUtils.getMessagingService(configurer.getCdsRuntime());
				if (messagingService != null) {
					logger.info("Configuring event handlers for declared events with target '{}'", messagingService.getName());
				}
				return messagingService;
			});
			configurer.getCdsRuntime().getServiceCatalog().getServices()
					.filter(s -> s instanceof ApplicationService)
					.map(ApplicationService.class::cast)
					.forEach(applicationService -> applicationService.getDefinition().events().forEach(event ->
					{
						MessagingService messagingService = messagingServiceSupplier.get();
						if (messagingService != null) {
							String topic = CdsMessagingUtils.getTopic(event);
							logger.debug("Registering outbound event handler for declared event '{}' on application service '{}' targeting messaging service '{}' with topic '{}'",
									event.getQualifiedName(), applicationService.getName(), messagingService.getName(), topic);
							// For each declared event, an On handler is registered that forwards
							// the context to the messaging service under the event's topic.
							applicationService.on(event.getName(), null, context -> {
								// The handler copies every context key into headers. For example,
								// keys {data, x} become headers {x, cds.context.parameters:
								// {cds.eventName: qualified name}}, and the value of data is sent
								// as the payload.
								Map<String, Object> headers = new HashMap<>();
								context.keySet().forEach(k -> headers.put(k, context.get(k)));
								// A fresh parameter map is created if the context has none; an
								// existing value is cast to a Map.
								Map<String, Object> contextParameters = (Map<String, Object>) headers.computeIfAbsent("cds.context.parameters", k -> new HashMap<>());
								// add event name in context parameters
								contextParameters.put("cds.eventName", event.getQualifiedName());
								// The payload is removed from headers so it travels only as emit's
								// data argument; it is null when the context has no data.
								Map<String, Object> data = (Map<String, Object>) headers.remove("data");
								messagingService.emit(topic, data, headers);
							});
						}
					}));
		}

	}

}
