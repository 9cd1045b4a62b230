// Stand-in for the API this library is written against: creates services.
package com.sap.cds.services;

public interface ServiceFactory {

	Service create(String serviceName);

	Service create(String serviceName, Service delegator);
}
