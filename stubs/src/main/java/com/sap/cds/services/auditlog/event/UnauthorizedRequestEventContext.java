// Stand-in for the API this library is written against: typed view of the unauthorizedRequest event of the audit log service.
package com.sap.cds.services.auditlog.event;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("unauthorizedRequest")
public interface UnauthorizedRequestEventContext extends EventContext {

	static UnauthorizedRequestEventContext create() {
		return EventContext.create(UnauthorizedRequestEventContext.class, null);
	}

}
