/*
 * Gives service exceptions the error properties and the localized message provider through public
 * static fields, so every instance reads the same values. getLocalizedMessage translates the
 * lookup's message or key, with its arguments, for the locale through DefaultTranslationUtils.
 */
package com.sap.cds.services.impl;

import com.sap.cds.services.ServiceExceptionUtils;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.messages.SimpleLocalizedMessageProvider;
import com.sap.cds.services.impl.utils.DefaultTranslationUtils;
import com.sap.cds.services.messages.LocalizedMessageProvider;
import com.sap.cds.services.messages.MessageLookup;

import java.util.Locale;

/**
 * What service exceptions take from the running library. The fields are set by the runtime, the
 * most recently started one wins.
 */
public class ServiceExceptionUtilsImpl implements ServiceExceptionUtils {

	/**
	 * Reassigning this public static field changes the properties that every instance returns at
	 * once.
	 */
	public static CdsProperties.Errors errorsProperties = new CdsProperties.Errors();

	public static LocalizedMessageProvider defaultLocalizedMessageProvider = new SimpleLocalizedMessageProvider();

	@Override
	public CdsProperties.Errors getErrorsProperties() {
		return errorsProperties;
	}

	@Override
	public String getLocalizedMessage(MessageLookup lookup, Locale locale) {
		// Translates with whatever provider and properties the static fields hold at the moment of
		// the call.
		return DefaultTranslationUtils.getLocalizedMessage(defaultLocalizedMessageProvider, lookup.getMessageOrKey(),
				lookup.getArgs(), locale, errorsProperties, true);
	}
}
