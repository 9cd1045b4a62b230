// Stand-in for the API this library is written against: a binding of the application to a service instance.
package com.sap.cloud.environment.servicebinding.api;

import java.util.List;
import java.util.Map;

public interface ServiceBinding {

	/** The name of the bound instance. */
	String getName();

	/** The service offered, e.g. "hana" or "xsuaa". */
	String getServiceName();

	String getServicePlan();

	List<String> getTags();

	Map<String, Object> getCredentials();
}
