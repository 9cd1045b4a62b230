/*
 * Supplies service bindings by passing default environment content, looked up through
 * configuredPath, to VcapServicesParser on every call.
 */
package com.sap.cds.services.impl.environment;

import com.sap.cds.services.utils.environment.VcapServicesParser;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;
import com.sap.cloud.environment.servicebinding.api.ServiceBindingAccessor;

import java.util.List;

public class DefaultEnvFileServiceBindingLoader implements ServiceBindingAccessor {

	/**
	 * Static and package-private, so one value is shared by all loaders and read again on each
	 * getServiceBindings call.
	 */
	static String configuredPath;

	@Override
	public List<ServiceBinding> getServiceBindings() {
		return VcapServicesParser.getServiceBindings(DefaultEnvFileUtils.getDefaultEnv(configuredPath));
	}

}
