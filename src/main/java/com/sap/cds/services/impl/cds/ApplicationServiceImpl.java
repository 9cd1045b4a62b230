package com.sap.cds.services.impl.cds;

import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.environment.CdsProperties.Application.ApplicationServiceConfig;
import com.sap.cds.services.runtime.CdsRuntime;

/**
 * The {@link ApplicationService} of a service definition, created by
 * {@link ApplicationServiceConfiguration} from its config: the config's name, bound to the model the
 * config names (or to the definition of the same name).
 */
public class ApplicationServiceImpl extends AbstractCdsDefinedService implements ApplicationService {

	public ApplicationServiceImpl(ApplicationServiceConfig config, CdsRuntime runtime) {
		super(config.getName(), config.getModel(), runtime);
	}

}
