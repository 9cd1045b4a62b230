// Stand-in for the API this library is written against: the parameters (headers, query parameters, locale) of a request.
package com.sap.cds.services.request;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;

import com.sap.cds.services.CoreFactory;

public interface ParameterInfo {

	static ModifiableParameterInfo create() {
		return CoreFactory.INSTANCE.createParameterInfo(null);
	}

	String getCorrelationId();

	Map<String, String> getHeaders();

	default String getHeader(String name) {
		return getHeaders().get(name);
	}

	Map<String, String> getQueryParams();

	default String getQueryParameter(String name) {
		return getQueryParams().get(name);
	}

	Locale getLocale();

	Instant getValidFrom();

	Instant getValidTo();

	default ModifiableParameterInfo copy() {
		return CoreFactory.INSTANCE.createParameterInfo(this);
	}
}
