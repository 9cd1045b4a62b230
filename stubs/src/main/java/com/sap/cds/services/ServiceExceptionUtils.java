// Stand-in for the API this library is written against: what service exceptions take from the running library: error settings and localized texts.
package com.sap.cds.services;

import java.util.Locale;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.messages.MessageLookup;

public interface ServiceExceptionUtils {

	CdsProperties.Errors getErrorsProperties();

	String getLocalizedMessage(MessageLookup lookup, Locale locale);
}
