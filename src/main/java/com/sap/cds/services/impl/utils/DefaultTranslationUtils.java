package com.sap.cds.services.impl.utils;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.messages.LocalizedMessageProvider;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class DefaultTranslationUtils {

	private static final Logger logger = LoggerFactory.getLogger(DefaultTranslationUtils.class);

	private DefaultTranslationUtils() {
	}

	/**
	 * The text of the code in the locale from the provider. Without a translation, the code itself
	 * is returned, formatted with the arguments when {@code formatCode} is set.
	 */
	public static String getLocalizedMessage(LocalizedMessageProvider provider, String code, Object[] args, Locale locale,
			CdsProperties.Errors errors, boolean formatCode) {
		if (code == null) {
			return null;
		}
		String text = null;
		try {
			text = provider != null ? provider.get(code, args, locale) : null;
		} catch (RuntimeException e) {
			logger.warn("Failed to translate message '{}'", code, e);
		}
		if (text == null) {
			text = formatCode ? MessageFormatter.basicArrayFormat(code, args) : code;
		}
		return text;
	}
}
