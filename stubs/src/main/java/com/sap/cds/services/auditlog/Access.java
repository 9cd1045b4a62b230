// Stand-in for the API this library is written against: audit log data: one read access to personal data.
package com.sap.cds.services.auditlog;

import java.util.List;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface Access extends CdsData {

	static Access create() {
		return Struct.create(Access.class);
	}

	DataObject getDataObject();

	void setDataObject(DataObject dataObject);

	DataSubject getDataSubject();

	void setDataSubject(DataSubject dataSubject);

	List<Attribute> getAttributes();

	void setAttributes(List<Attribute> attributes);

}
