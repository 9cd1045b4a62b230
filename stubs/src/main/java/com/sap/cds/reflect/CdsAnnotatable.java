// Stand-in for the API this library is written against: something of the model that carries "@name" annotations.
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsAnnotatable {

	Stream<CdsAnnotation<?>> annotations();

	/** Finds an annotation by name, with or without the leading "@". */
	@SuppressWarnings("unchecked")
	default <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
		String n = name.startsWith("@") ? name.substring(1) : name;
		return annotations().filter(a -> a.getName().equals(n)).findFirst().map(a -> (CdsAnnotation<T>) a);
	}

}
