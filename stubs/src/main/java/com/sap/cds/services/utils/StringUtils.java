// Stand-in for the API this library is written against: small string helpers.
package com.sap.cds.services.utils;

import java.util.Arrays;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(CharSequence value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence value) {
		return !isEmpty(value);
	}

	/** The array, or null when it is null or empty. */
	public static String[] notEmpty(String[] values) {
		return values == null || values.length == 0 ? null : values;
	}

	/** The value, or the default when it is empty. */
	public static String notEmpty(String value, String defaultValue) {
		return isEmpty(value) ? defaultValue : value;
	}

	public static String toStringSafely(Object value) {
		try {
			return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
		} catch (RuntimeException e) {
			return "<" + e.getClass().getSimpleName() + ">";
		}
	}

	/** Removes the wrapping character from both ends, if it is on both. */
	public static String unwrap(String value, Character wrapper) {
		if (value == null || wrapper == null || value.length() < 2) {
			return value;
		}
		char c = wrapper;
		return value.charAt(0) == c && value.charAt(value.length() - 1) == c ? value.substring(1, value.length() - 1) : value;
	}
}
