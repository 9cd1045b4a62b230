// Stand-in for the API this library is written against: the request context an outbox message was submitted in: tenant and user.
package com.sap.cds.services.outbox;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface StoredRequestContext extends CdsData {

	static StoredRequestContext create() {
		return Struct.create(StoredRequestContext.class);
	}

	String getTenant();

	void setTenant(String tenant);

	String getUser();

	void setUser(String user);
}
