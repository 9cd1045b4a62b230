// Stand-in for the API this library is written against: audit log data: one modification of personal data.
package com.sap.cds.services.auditlog;

import java.util.List;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface DataModification extends CdsData {

	static DataModification create() {
		return Struct.create(DataModification.class);
	}

	void setAction(Action action);

	void setDataObject(DataObject dataObject);

	void setDataSubject(DataSubject dataSubject);

	List<ChangedAttribute> getAttributes();

	void setAttributes(List<ChangedAttribute> attributes);

}
