// Stand-in for the API this library is written against: a simple type restricted to named values.
package com.sap.cds.reflect;

import java.util.Map;
import java.util.Objects;

public interface CdsEnumType<T> extends CdsSimpleType {

	Map<String, Enumeral<T>> enumerals();

	default boolean hasValue(Object value) {
		return enumerals().values().stream().anyMatch(e -> Objects.equals(e.value(), value)
				|| e.value() != null && value != null && e.value().toString().equals(value.toString()));
	}

	@Override
	default boolean isEnum() {
		return true;
	}

	interface Enumeral<T> {

		String name();

		T value();

	}

}
