/*
 * Adds the action, read and write handlers for draft messages to the runtime at handler
 * registration, but only when both tests pass: the service catalog holds at least one
 * DraftService, and the CDS model has draft messages enabled; otherwise nothing is registered.
 */
package com.sap.cds.services.impl.draft.messages;

import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/**
 * Registers the draft messages handlers when the model's DraftAdministrativeData has DraftMessages.
 */
public class DraftMessagesConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		// The && short-circuits, so the model is inspected only once a draft service has been
		// found.
		if (configurer.getCdsRuntime().getServiceCatalog().getServices(DraftService.class).findAny().isPresent()
				&& DraftMessageUtils.isDraftMessagesEnabled(configurer.getCdsRuntime().getCdsModel())) {
			// Chaining works because eventHandler returns the configurer; all three handlers are
			// registered together or not at all.
			configurer.eventHandler(new DraftMessagesActionHandler()).eventHandler(new DraftMessagesReadHandler())
					.eventHandler(new DraftMessagesWriteHandler());
		}
	}
}
