// Stand-in for the API this library is written against: the services registered with a runtime, by name and type.
package com.sap.cds.services;

import java.util.stream.Stream;

public interface ServiceCatalog {

	Service getService(String name);

	<S extends Service> S getService(Class<S> serviceClass, String name);

	Stream<Service> getServices();

	<S extends Service> Stream<S> getServices(Class<S> serviceClass);
}
