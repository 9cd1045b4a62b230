package com.sap.cds.services.impl.environment;

import java.util.ServiceLoader;
import java.util.stream.Stream;

import com.sap.cds.services.environment.ServiceBindingProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;
import com.sap.cloud.environment.servicebinding.api.ServiceBindingAccessor;

/**
 * Provides the service bindings of every {@link ServiceBindingAccessor} registered with
 * {@link ServiceLoader}; without any, there are no bindings.
 */
public class DefaultServiceBindingProvider implements ServiceBindingProvider {

	private final CdsRuntime runtime;

	public DefaultServiceBindingProvider(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public Stream<ServiceBinding> get() {
		ClassLoader loader = runtime.getClass().getClassLoader();
		return ServiceLoader.load(ServiceBindingAccessor.class, loader).stream()
				.flatMap(accessor -> accessor.get().getServiceBindings().stream());
	}

}
