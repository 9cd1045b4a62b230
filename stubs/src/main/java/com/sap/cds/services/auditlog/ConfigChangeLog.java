// Stand-in for the API this library is written against: audit log data: event data of configChangeLog.
package com.sap.cds.services.auditlog;

import java.util.List;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface ConfigChangeLog extends CdsData {

	static ConfigChangeLog create() {
		return Struct.create(ConfigChangeLog.class);
	}

	Action getAction();

	void setAction(Action action);

	List<ConfigChange> getConfigurations();

	void setConfigurations(List<ConfigChange> configurations);

}
