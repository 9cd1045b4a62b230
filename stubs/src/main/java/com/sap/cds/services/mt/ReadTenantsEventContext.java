// Stand-in for the API this library is written against: the event that reads the tenants of the application.
package com.sap.cds.services.mt;

import java.util.List;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(TenantProviderService.EVENT_READ_TENANTS)
public interface ReadTenantsEventContext extends EventContext {

	static ReadTenantsEventContext create() {
		return EventContext.create(ReadTenantsEventContext.class, null);
	}

	List<TenantInfo> getResult();

	void setResult(List<TenantInfo> result);
}
