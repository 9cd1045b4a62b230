// Stand-in for the API this library is written against: audit log data: an accessed attribute.
package com.sap.cds.services.auditlog;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface Attribute extends CdsData {

	static Attribute create() {
		return Struct.create(Attribute.class);
	}

	String getName();

	void setName(String name);

}
