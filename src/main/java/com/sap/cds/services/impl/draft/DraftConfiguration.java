/*
 * Registers the four draft handlers only when the service catalog holds at least one DraftService,
 * so runtimes without one get none. InactiveHandler and DraftGCHandler also receive the runtime.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/**
 * Registers the draft handlers and the draft garbage collection when the runtime has draft services.
 */
public class DraftConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		CdsRuntime runtime = configurer.getCdsRuntime();
		if (runtime.getServiceCatalog().getServices(DraftService.class).findAny().isPresent()) {
			configurer.eventHandler(new ActiveHandler()).eventHandler(new InactiveHandler(runtime))
					.eventHandler(new DraftNewActionHandler()).eventHandler(new DraftGCHandler(runtime));
		}
	}
}
