// Stand-in for the API this library is written against: parameters that can be changed before a request runs with them.
package com.sap.cds.services.request;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;

public interface ModifiableParameterInfo extends ParameterInfo {

	ModifiableParameterInfo setCorrelationId(String correlationId);

	ModifiableParameterInfo setHeader(String name, String value);

	ModifiableParameterInfo setHeaders(Map<String, String> headers);

	ModifiableParameterInfo setQueryParameter(String name, String value);

	ModifiableParameterInfo setQueryParameters(Map<String, String> queryParameters);

	ModifiableParameterInfo setLocale(Locale locale);

	ModifiableParameterInfo setValidFrom(Instant validFrom);

	ModifiableParameterInfo setValidTo(Instant validTo);
}
