// Stand-in for the API this library is written against: an element of a structured type.
package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsElement extends CdsElementDefinition {

	<T extends CdsStructuredType> T getDeclaringType();

	default String getQualifiedName() {
		return getDeclaringType().getQualifiedName() + "." + getName();
	}

	boolean isKey();

	boolean isVirtual();

	boolean isNotNull();

	boolean isLocalized();

	Optional<Object> defaultValue();

}
