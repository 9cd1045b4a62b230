// Stand-in for the API this library is written against: audit log data: one changed configuration.
package com.sap.cds.services.auditlog;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface ConfigChange extends CdsData {

	static ConfigChange create() {
		return Struct.create(ConfigChange.class);
	}

}
