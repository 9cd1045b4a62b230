// Stand-in for the API this library is written against: the provider of the service bindings of the environment.
package com.sap.cds.services.environment;

import java.util.stream.Stream;

import com.sap.cds.services.runtime.CdsProvider;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

public interface ServiceBindingProvider extends CdsProvider<ServiceBindingProvider> {

	Stream<ServiceBinding> get();

}
