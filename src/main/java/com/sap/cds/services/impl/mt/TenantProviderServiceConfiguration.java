/*
 * Registers a tenant provider service and its default On handler with the runtime.
 */
package com.sap.cds.services.impl.mt;

import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

public class TenantProviderServiceConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		// The service is registered under the fixed name TenantProviderService$Default.
		configurer.service(new TenantProviderServiceImpl("TenantProviderService$Default"));
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		configurer.eventHandler(new TenantProviderDefaultOnHandler());
	}
}
