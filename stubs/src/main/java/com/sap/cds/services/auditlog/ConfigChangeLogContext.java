// Stand-in for the API this library is written against: typed view of the configChangeLog event of the audit log service.
package com.sap.cds.services.auditlog;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("configChangeLog")
public interface ConfigChangeLogContext extends EventContext {

	static ConfigChangeLogContext create() {
		return EventContext.create(ConfigChangeLogContext.class, null);
	}

	ConfigChangeLog getData();

	void setData(ConfigChangeLog data);

}
