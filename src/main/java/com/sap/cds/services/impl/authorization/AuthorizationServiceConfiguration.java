/*
 * Registers the authorization service under its default name and its default ON handler, which
 * receives the runtime from the configurer.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/** Registers "AuthorizationService$Default" and its default handlers. */
public class AuthorizationServiceConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		configurer.service(new AuthorizationServiceImpl("AuthorizationService$Default"));
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		// The handler gets the configurer's runtime when it is constructed.
		configurer.eventHandler(new AuthorizationDefaultOnHandler(configurer.getCdsRuntime()));
	}
}
