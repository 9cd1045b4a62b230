// Stand-in for the API this library is written against: the event that reads the provider tenant of the application.
package com.sap.cds.services.mt;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(TenantProviderService.EVENT_READ_PROVIDER_TENANT)
public interface ReadProviderTenantEventContext extends EventContext {

	static ReadProviderTenantEventContext create() {
		return EventContext.create(ReadProviderTenantEventContext.class, null);
	}

	String getResult();

	void setResult(String providerTenant);
}
