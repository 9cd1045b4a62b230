// Stand-in for the API this library is written against: the service that knows the tenants of the application and its provider tenant.
package com.sap.cds.services.mt;

import java.util.List;

import com.sap.cds.services.Service;

public interface TenantProviderService extends Service {

	String EVENT_READ_TENANTS = "READ_TENANTS";
	String EVENT_READ_PROVIDER_TENANT = "READ_PROVIDER_TENANT";

	/** The ids of the subscribed tenants, in a list the caller may change. */
	List<String> readTenants();

	List<TenantInfo> readTenantsInfo();

	/** The provider tenant, or null if there is none. */
	String readProviderTenant();
}
