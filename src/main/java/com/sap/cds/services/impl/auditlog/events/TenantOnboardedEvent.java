package com.sap.cds.services.impl.auditlog.events;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

/** Data of the audit log event tenantOnboarded (com/sap/cds/auditlog.csn): the tenant and the user who onboarded it. */
public interface TenantOnboardedEvent extends CdsData {

	static TenantOnboardedEvent create(String tenant, CdsRuntime runtime) {
		TenantOnboardedEvent event = Struct.create(TenantOnboardedEvent.class);
		event.setTenant(tenant);
		event.setUser(RequestContext.getCurrent(runtime).getUserInfo().getName());
		return event;
	}

	String getTenant();

	void setTenant(String tenant);

	String getUser();

	void setUser(String user);
}
