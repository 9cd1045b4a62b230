/*
 * Registers the default tenant provider and deployment services with the runtime, plus the handler
 * that supplies the tenant provider's fallback answers.
 */
package com.sap.cds.services.impl.mt;

import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

public class DefaultMultitenancyConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		configurer.service(new TenantProviderServiceImpl("TenantProviderService$Default"));
		configurer.service(new DeploymentServiceImpl("DeploymentService$Default"));
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		configurer.eventHandler(new TenantProviderDefaultOnHandler());
	}

}
