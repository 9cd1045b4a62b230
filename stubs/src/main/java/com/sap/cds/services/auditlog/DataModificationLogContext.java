// Stand-in for the API this library is written against: typed view of the dataModificationLog event of the audit log service.
package com.sap.cds.services.auditlog;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("dataModificationLog")
public interface DataModificationLogContext extends EventContext {

	static DataModificationLogContext create() {
		return EventContext.create(DataModificationLogContext.class, null);
	}

	DataModificationLog getData();

	void setData(DataModificationLog data);

}
