// Stand-in for the API this library is written against: a source of service bindings.
package com.sap.cloud.environment.servicebinding.api;

import java.util.List;

public interface ServiceBindingAccessor {

	List<ServiceBinding> getServiceBindings();

}
