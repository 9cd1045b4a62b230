// Stand-in for the API this library is written against: audit log data: one modification of personal data.
package com.sap.cds.services.auditlog;

import java.util.List;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface DataModification extends CdsData {

	static DataModification create() {
		return Struct.create(DataModification.class);
	}

	Action getAction();

	void setAction(Action action);

	DataObject getDataObject();

	void setDataObject(DataObject dataObject);

	DataSubject getDataSubject();

	void setDataSubject(DataSubject dataSubject);

	List<ChangedAttribute> getAttributes();

	void setAttributes(List<ChangedAttribute> attributes);

}
