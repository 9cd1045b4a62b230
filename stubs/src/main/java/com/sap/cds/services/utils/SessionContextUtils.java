// Stand-in for the API this library is written against: the session values of an event context that statements are resolved against.
package com.sap.cds.services.utils;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import com.sap.cds.services.EventContext;

public class SessionContextUtils {

	private SessionContextUtils() {
	}

	/** The user, tenant, locale and time of the event's request, by their CDS variable names. */
	public static Map<String, Object> toSessionContext(EventContext context) {
		Map<String, Object> session = new HashMap<>();
		session.put("$user", context.getUserInfo().getName());
		session.put("$tenant", context.getUserInfo().getTenant());
		session.put("$locale", context.getParameterInfo().getLocale());
		session.put("$now", Instant.now());
		return session;
	}
}
