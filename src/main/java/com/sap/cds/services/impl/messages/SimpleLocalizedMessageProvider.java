/*
 * Formats a message code by substituting arguments into its placeholders, without translating and
 * ignoring the locale.
 */
package com.sap.cds.services.impl.messages;

import com.sap.cds.services.messages.LocalizedMessageProvider;
import com.sap.cds.services.utils.StringUtils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * Fall back to simple formatting with arguments but without translation.
 */
public class SimpleLocalizedMessageProvider implements LocalizedMessageProvider {

	private static final Logger logger = LoggerFactory.getLogger(SimpleLocalizedMessageProvider.class);

	@Override
	public String get(String code, Object[] args, Locale locale) {
		try {
			// Each {} takes the next argument in order, so "Order {} failed" with args [7] yields
			// "Order 7 failed".
			return MessageFormatter.arrayFormat(code, args).getMessage();

		} catch (Exception e) {
			logger.warn("Invalid message format '{}' or incompatible arguments {}", code, StringUtils.toStringSafely(args), e);
		}
		// Only reached when formatting threw; the raw code is returned.
		return code;
	}
}
