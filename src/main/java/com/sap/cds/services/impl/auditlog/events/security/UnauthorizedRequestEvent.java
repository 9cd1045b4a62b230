/*
 * Map-backed data record for an unauthorized request event, with a factory that fills in the
 * reject reason and the current user's name and tenant.
 */
package com.sap.cds.services.impl.auditlog.events.security;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

/** Data of the audit log event unauthorizedRequest (com/sap/cds/auditlog.csn): why a request was rejected, for which user and tenant. */
public interface UnauthorizedRequestEvent extends CdsData {

	static UnauthorizedRequestEvent create(String rejectReason, CdsRuntime runtime) {
		// User and tenant come from the current request context of the runtime, so create must be
		// called while that context is active.
		UserInfo user = RequestContext.getCurrent(runtime).getUserInfo();
		// Struct creates the instance over this interface, so the getters and setters below read
		// and write its data.
		UnauthorizedRequestEvent event = Struct.create(UnauthorizedRequestEvent.class);
		event.setRejectReason(rejectReason);
		event.setUser(user.getName());
		event.setTenant(user.getTenant());
		return event;
	}

	String getRejectReason();

	void setRejectReason(String rejectReason);

	String getUser();

	void setUser(String user);

	String getTenant();

	void setTenant(String tenant);
}
