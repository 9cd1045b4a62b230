// Stand-in for the API this library is written against: audit log data: event data of securityLog.
package com.sap.cds.services.auditlog;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface SecurityLog extends CdsData {

	static SecurityLog create() {
		return Struct.create(SecurityLog.class);
	}

	String getAction();

	void setAction(String action);

	String getData();

	void setData(String data);

}
