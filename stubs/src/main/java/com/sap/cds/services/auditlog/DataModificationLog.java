// Stand-in for the API this library is written against: audit log data: event data of dataModificationLog.
package com.sap.cds.services.auditlog;

import java.util.List;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface DataModificationLog extends CdsData {

	static DataModificationLog create() {
		return Struct.create(DataModificationLog.class);
	}

	List<DataModification> getModifications();

	void setModifications(List<DataModification> modifications);

}
