/*
 * Fallback on-handlers for the default tenant provider service, both at order 11000. Reading
 * tenants yields a list with one entry whose tenant is null. Reading the provider tenant yields
 * null.
 */
package com.sap.cds.services.impl.mt;

import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.mt.ReadProviderTenantEventContext;
import com.sap.cds.services.mt.ReadTenantsEventContext;
import com.sap.cds.services.mt.TenantInfo;
import com.sap.cds.services.mt.TenantProviderService;

import java.util.Arrays;

@ServiceName(value = "TenantProviderService$Default", type = TenantProviderService.class)
public class TenantProviderDefaultOnHandler implements EventHandler {
	@On
	@HandlerOrder(11000)
	protected void defaultReadTenants(ReadTenantsEventContext context) {
		TenantInfo providerTenantInfo = TenantInfo.create();
		// The only entry's tenant is set to null explicitly, in line with the null provider tenant
		// reported below.
		providerTenantInfo.setTenant(null);
		context.setResult(Arrays.asList(providerTenantInfo));
	}

    @On
    @HandlerOrder(11000)
    protected void defaultReadProviderTenant(ReadProviderTenantEventContext context) {
        context.setResult(null);
    }
}
