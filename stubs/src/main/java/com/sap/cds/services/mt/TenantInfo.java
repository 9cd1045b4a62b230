// Stand-in for the API this library is written against: what is known of one tenant, Map-backed.
package com.sap.cds.services.mt;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface TenantInfo extends CdsData {

	static TenantInfo create() {
		return Struct.create(TenantInfo.class);
	}

	String getTenant();

	void setTenant(String tenant);
}
