/*
 * Builds services by constructing ServiceImpl from a name, optionally with a delegator service
 * passed straight through.
 */
package com.sap.cds.services.impl;

import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceFactory;

public class ServiceFactoryImpl implements ServiceFactory {

	@Override
	public Service create(String serviceName) {
		return new ServiceImpl(serviceName);
	}

	@Override
	public Service create(String serviceName, Service delegator) {
		return new ServiceImpl(serviceName, delegator);
	}
}
