// Stand-in for the API this library is written against: typed view of the securityLog event of the audit log service.
package com.sap.cds.services.auditlog;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("securityLog")
public interface SecurityLogContext extends EventContext {

	static SecurityLogContext create() {
		return EventContext.create(SecurityLogContext.class, null);
	}

	SecurityLog getData();

	void setData(SecurityLog data);

}
