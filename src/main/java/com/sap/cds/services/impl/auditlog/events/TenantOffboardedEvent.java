package com.sap.cds.services.impl.auditlog.events;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

/** Data of the audit log event tenantOffboarded (com/sap/cds/auditlog.csn): the tenant and the user who offboarded it. */
public interface TenantOffboardedEvent extends CdsData {

	static TenantOffboardedEvent create(String tenant, CdsRuntime runtime) {
		TenantOffboardedEvent event = Struct.create(TenantOffboardedEvent.class);
		event.setTenant(tenant);
		event.setUser(RequestContext.getCurrent(runtime).getUserInfo().getName());
		return event;
	}

	String getTenant();

	void setTenant(String tenant);

	String getUser();

	void setUser(String user);
}
