// Stand-in for the API this library is written against: typed view of the dataAccessLog event of the audit log service.
package com.sap.cds.services.auditlog;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("dataAccessLog")
public interface DataAccessLogContext extends EventContext {

	static DataAccessLogContext create() {
		return EventContext.create(DataAccessLogContext.class, null);
	}

	DataAccessLog getData();

	void setData(DataAccessLog data);

}
