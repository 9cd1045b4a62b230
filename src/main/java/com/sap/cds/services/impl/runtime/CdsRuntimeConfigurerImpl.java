/*
 * A CdsRuntimeImpl is configured through a fluent API in which every method returns this
 * configurer. The constructor discovers all CdsRuntimeConfiguration instances once and sorts them.
 * Each of the three *Configurations methods passes this configurer to one matching hook of every
 * configuration, and those hooks call back into service, eventHandler or provider. The complete
 * method fires the lifecycle events and returns the runtime.
 */
package com.sap.cds.services.impl.runtime;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.Service;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.environment.PropertiesProvider;
import com.sap.cds.services.runtime.CdsProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Starts a runtime: the model first, then the services, the event handlers and the providers of
 * every {@link CdsRuntimeConfiguration} found with ServiceLoader, in ascending order, and at
 * completion the applicationPrepared event.
 */
public class CdsRuntimeConfigurerImpl implements CdsRuntimeConfigurer {

	private final CdsRuntimeImpl runtime;
	private final List<CdsRuntimeConfiguration> configurations;

	public CdsRuntimeConfigurerImpl(PropertiesProvider propertiesProvider) {
		this.runtime = new CdsRuntimeImpl(propertiesProvider);
		// Configurations are instantiated eagerly here. Sorting an ordered stream is stable, so
		// configurations with equal order values keep ServiceLoader's discovery order.
		this.configurations = ServiceLoader.load(CdsRuntimeConfiguration.class).stream().map(ServiceLoader.Provider::get)
				.sorted(Comparator.comparingInt(CdsRuntimeConfiguration::order)).toList();
	}

	@Override
	public CdsRuntime getCdsRuntime() {
		return runtime;
	}

	@Override
	public CdsRuntimeConfigurer cdsModel() {
		// The cast is needed because a bare null would match both the String overload and the
		// CdsModel overload.
		return cdsModel((String) null);
	}

	@Override
	public CdsRuntimeConfigurer cdsModel(String csnPath) {
		runtime.setCdsModel(csnPath);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer cdsModel(CdsModel model) {
		runtime.setCdsModel(model);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer serviceConfigurations() {
		return each(c -> c.services(this));
	}

	@Override
	public CdsRuntimeConfigurer service(Service service) {
		runtime.registerService(service);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer eventHandlerConfigurations() {
		return each(c -> c.eventHandlers(this));
	}

	@Override
	@SuppressWarnings("unchecked")
	public CdsRuntimeConfigurer eventHandler(Object handler) {
		// The unchecked cast lets the handler's runtime class serve as Class<Object> for the
		// generic overload. The supplier always returns this same instance.
		return eventHandler((Class<Object>) handler.getClass(), () -> handler);
	}

	@Override
	public <T> CdsRuntimeConfigurer eventHandler(Class<T> handlerClass, Supplier<T> handlerFactory) {
		runtime.registerEventHandler(handlerClass, handlerFactory);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer providerConfigurations() {
		return each(c -> c.providers(this));
	}

	@Override
	public <T extends CdsProvider<T>> CdsRuntimeConfigurer provider(CdsProvider<T> provider) {
		runtime.registerProvider(provider);
		return this;
	}

	/**
	 * Emits applicationPrepared, and applicationStopped when the JVM shuts down.
	 */
	@Override
	public CdsRuntime complete() {
		ApplicationLifecycleService lifecycle = runtime.getServiceCatalog().getService(ApplicationLifecycleService.class,
				ApplicationLifecycleService.DEFAULT_NAME);
		// If no lifecycle service is registered under the default name, no event fires and no
		// shutdown hook is added.
		if (lifecycle != null) {
			lifecycle.applicationPrepared();
			// The hook runs on its own thread during JVM shutdown. Each complete call that finds a
			// lifecycle service adds another hook.
			Runtime.getRuntime().addShutdownHook(new Thread(lifecycle::applicationStopped));
		}
		return runtime;
	}

	private CdsRuntimeConfigurer each(Consumer<CdsRuntimeConfiguration> step) {
		configurations.forEach(step);
		return this;
	}
}
