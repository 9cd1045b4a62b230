// Stand-in for the API this library is written against: audit log data: a changed attribute with old and new value.
package com.sap.cds.services.auditlog;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface ChangedAttribute extends CdsData {

	static ChangedAttribute create() {
		return Struct.create(ChangedAttribute.class);
	}

	String getName();

	void setName(String name);

	String getOldValue();

	void setOldValue(String oldValue);

	String getNewValue();

	void setNewValue(String newValue);

}
