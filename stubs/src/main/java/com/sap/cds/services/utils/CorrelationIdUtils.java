// Stand-in for the API this library is written against: the correlation ID of a request in the logging MDC.
package com.sap.cds.services.utils;

import java.util.UUID;

import org.slf4j.MDC;

public class CorrelationIdUtils {

	static final String MDC_KEY = "correlation_id";

	private CorrelationIdUtils() {
	}

	public static boolean mdcHasEntry() {
		return MDC.get(MDC_KEY) != null;
	}

	public static String getFromMDC() {
		return MDC.get(MDC_KEY);
	}

	/** Puts the ID, or a new one when it is empty. */
	public static void putInMDC(String correlationId) {
		MDC.put(MDC_KEY, StringUtils.isEmpty(correlationId) ? UUID.randomUUID().toString() : correlationId);
	}

	public static void clearMDC() {
		MDC.remove(MDC_KEY);
	}
}
