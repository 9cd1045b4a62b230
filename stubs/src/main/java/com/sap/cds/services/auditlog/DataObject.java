// Stand-in for the API this library is written against: audit log data: the object (type and key values) that holds personal data.
package com.sap.cds.services.auditlog;

import java.util.List;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface DataObject extends CdsData {

	static DataObject create() {
		return Struct.create(DataObject.class);
	}

	String getType();

	void setType(String type);

	List<KeyValuePair> getId();

	void setId(List<KeyValuePair> id);

}
