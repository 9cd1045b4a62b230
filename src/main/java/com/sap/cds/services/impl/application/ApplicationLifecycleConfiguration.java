/*
 * Registers the application lifecycle service under its default name, plus two handlers for it,
 * with the runtime configurer.
 */
package com.sap.cds.services.impl.application;

import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

public class ApplicationLifecycleConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		// One instance per runtime, named by the interface's default name constant.
		configurer.service(new ApplicationLifecycleServiceImpl(ApplicationLifecycleService.DEFAULT_NAME));
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		configurer.eventHandler(new ApplicationLifecycleDefaultOnHandler());
		configurer.eventHandler(new ApplicationLifecycleLogCdsPropertiesHandler());
	}
}
