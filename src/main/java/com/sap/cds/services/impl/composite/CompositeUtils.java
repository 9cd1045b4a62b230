package com.sap.cds.services.impl.composite;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CompositeUtils {

	private CompositeUtils() {
	}

	/**
	 * The pattern of an event of a route: "*" matches any characters, everything else itself,
	 * e.g. "sales/*" matches "sales/created".
	 */
	public static Pattern getEventMatcherRegexp(String event) {
		return Pattern.compile(Arrays.stream(event.split("\\*", -1)).map(p -> p.isEmpty() ? "" : Pattern.quote(p))
				.collect(Collectors.joining(".*")));
	}
}
