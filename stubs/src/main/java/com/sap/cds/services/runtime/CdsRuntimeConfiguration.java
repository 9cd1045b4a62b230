// Stand-in for the API this library is written against: contributes services, handlers and providers to a runtime as it starts; found with ServiceLoader.
package com.sap.cds.services.runtime;

public interface CdsRuntimeConfiguration {

	default int order() {
		return 0;
	}

	default void services(CdsRuntimeConfigurer configurer) {
	}

	default void eventHandlers(CdsRuntimeConfigurer configurer) {
	}

	default void providers(CdsRuntimeConfigurer configurer) {
	}
}
