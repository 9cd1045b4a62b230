// Stand-in for the API this library is written against: audit log data: the person (role, type and key values) the personal data belongs to.
package com.sap.cds.services.auditlog;

import java.util.List;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface DataSubject extends CdsData {

	static DataSubject create() {
		return Struct.create(DataSubject.class);
	}

	String getType();

	void setType(String type);

	String getRole();

	void setRole(String role);

	List<KeyValuePair> getId();

	void setId(List<KeyValuePair> id);

}
