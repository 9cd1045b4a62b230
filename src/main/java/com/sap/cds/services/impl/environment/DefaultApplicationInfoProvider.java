/*
 * Works out the application name each time get is called, preferring the application_name entry of
 * the VCAP_APPLICATION JSON and otherwise the configured deployment appid. A missing, blank or
 * unreadable variable counts as unset, so the name may end up null.
 */
package com.sap.cds.services.impl.environment;

import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.ApplicationInfoProvider;
import com.sap.cds.services.runtime.CdsRuntime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's name is "application_name" of the JSON in the environment variable
 * VCAP_APPLICATION if that is set, else the configured deployment appid (null if neither is set).
 */
public class DefaultApplicationInfoProvider implements ApplicationInfoProvider {

	private static final Logger logger = LoggerFactory.getLogger(DefaultApplicationInfoProvider.class);

	private final CdsRuntime runtime;

	public DefaultApplicationInfoProvider(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public ApplicationInfo get() {
		// The variable is read again on every call; nothing is cached.
		String name = fromVcapApplication(System.getenv("VCAP_APPLICATION"));
		if (name == null) {
			name = runtime.getEnvironment().getCdsProperties().getEnvironment().getDeployment().getAppid();
		}
		// Copied into an effectively final local so the lambda below can capture it, since name
		// may be reassigned.
		String applicationName = name;
		return () -> applicationName;
	}

	static String fromVcapApplication(String json) {
		if (json == null || json.isBlank()) {
			return null;
		}
		try {
			// For example, {"application_name":"shop"} gives "shop", a non-string value gives its
			// toString, and invalid JSON or a JSON array throws into the catch.
			Object name = new ObjectMapper().readValue(json, new TypeReference<Map<String, Object>>() {}).get("application_name");
			return name != null ? name.toString() : null;
		} catch (Exception e) {
			// Parse errors are only logged, so get falls back to the appid.
			logger.warn("Could not read the application info from VCAP_APPLICATION", e);
			return null;
		}
	}

}
