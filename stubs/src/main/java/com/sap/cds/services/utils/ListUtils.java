// Stand-in for the API this library is written against: list helpers.
package com.sap.cds.services.utils;

import java.util.Collections;
import java.util.List;

public class ListUtils {

	private ListUtils() {
	}

	/** A list holding the one value, or an empty list for null. */
	public static <T> List<T> getList(T value) {
		return value == null ? Collections.emptyList() : Collections.singletonList(value);
	}
}
