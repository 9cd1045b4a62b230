// Stand-in for the API this library is written against: starts a runtime: model, services, handlers, providers, then completion.
package com.sap.cds.services.runtime;

import java.util.function.Supplier;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.CoreFactory;
import com.sap.cds.services.Service;
import com.sap.cds.services.environment.PropertiesProvider;

public interface CdsRuntimeConfigurer {

	static CdsRuntimeConfigurer create() {
		return create(null);
	}

	static CdsRuntimeConfigurer create(PropertiesProvider propertiesProvider) {
		return CoreFactory.INSTANCE.createCdsRuntimeConfigurer(propertiesProvider);
	}

	CdsRuntime getCdsRuntime();

	CdsRuntimeConfigurer cdsModel();

	CdsRuntimeConfigurer cdsModel(String csnPath);

	CdsRuntimeConfigurer cdsModel(CdsModel model);

	CdsRuntimeConfigurer serviceConfigurations();

	CdsRuntimeConfigurer service(Service service);

	CdsRuntimeConfigurer eventHandlerConfigurations();

	CdsRuntimeConfigurer eventHandler(Object handler);

	<T> CdsRuntimeConfigurer eventHandler(Class<T> handlerClass, Supplier<T> handlerFactory);

	CdsRuntimeConfigurer providerConfigurations();

	<T extends CdsProvider<T>> CdsRuntimeConfigurer provider(CdsProvider<T> provider);

	CdsRuntime complete();
}
