// Stand-in for the API this library is written against: the tenant of a request in the logging MDC.
package com.sap.cds.services.utils;

import org.slf4j.MDC;

public class TenantIdUtils {

	static final String MDC_KEY = "tenant_id";

	private TenantIdUtils() {
	}

	public static boolean mdcHasEntry() {
		return MDC.get(MDC_KEY) != null;
	}

	public static String getFromMDC() {
		return MDC.get(MDC_KEY);
	}

	public static void putInMDC(String tenant) {
		if (tenant == null) {
			MDC.remove(MDC_KEY);
		} else {
			MDC.put(MDC_KEY, tenant);
		}
	}

	public static void clearMDC() {
		MDC.remove(MDC_KEY);
	}
}
