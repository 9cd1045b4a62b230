// Stand-in for the API this library is written against: the environment of a runtime (properties, service bindings, application info).
package com.sap.cds.services.environment;

import java.util.stream.Stream;

import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

public interface CdsEnvironment {

	CdsProperties getCdsProperties();

	<T> T getProperty(String key, Class<T> asClazz, T defaultValue);

	Stream<ServiceBinding> getServiceBindings();

	ApplicationInfo getApplicationInfo();

}
