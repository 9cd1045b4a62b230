// Stand-in for the API this library is written against: looks up the localized text of a message code.
package com.sap.cds.services.messages;

import java.util.Locale;

import com.sap.cds.services.runtime.CdsProvider;

public interface LocalizedMessageProvider extends CdsProvider<LocalizedMessageProvider> {

	String get(String code, Object[] args, Locale locale);
}
