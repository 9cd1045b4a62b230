// Stand-in for the API this library is written against: audit log data: a key name and its value.
package com.sap.cds.services.auditlog;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface KeyValuePair extends CdsData {

	static KeyValuePair create() {
		return Struct.create(KeyValuePair.class);
	}

	String getKeyName();

	void setKeyName(String keyName);

	String getValue();

	void setValue(String value);

}
