// Stand-in for the API this library is written against: audit log data: one read access to personal data.
package com.sap.cds.services.auditlog;

import java.util.List;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface Access extends CdsData {

	static Access create() {
		return Struct.create(Access.class);
	}

	void setDataObject(DataObject dataObject);

	void setDataSubject(DataSubject dataSubject);

	void setAttributes(List<Attribute> attributes);

}
