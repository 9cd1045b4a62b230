// Stand-in for the API this library is written against: audit log data: event data of dataAccessLog.
package com.sap.cds.services.auditlog;

import java.util.List;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface DataAccessLog extends CdsData {

	static DataAccessLog create() {
		return Struct.create(DataAccessLog.class);
	}

	List<Access> getAccesses();

	void setAccesses(List<Access> accesses);

}
