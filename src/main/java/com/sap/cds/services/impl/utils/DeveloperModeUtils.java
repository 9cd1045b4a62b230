package com.sap.cds.services.impl.utils;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.ContextualizedServiceException;

/**
 * Extends exception messages with details for developers, when cds.errors.extended is set.
 */
public class DeveloperModeUtils {

	private DeveloperModeUtils() {
	}

	/** Appends the event contexts the exception passed through, after the one it came from. */
	public static void extendMessage(StringBuilder builder, ContextualizedServiceException exception) {
		for (EventContext via : exception.getViaList()) {
			builder.append("\n\tvia service '").append(via.getService() == null ? "<no service>" : via.getService().getName())
					.append("', event '").append(via.getEvent()).append("'");
		}
	}
}
