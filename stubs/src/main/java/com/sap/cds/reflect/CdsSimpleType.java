// Stand-in for the API this library is written against: a type built on a cds.* base type.
package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsSimpleType extends CdsType {

	CdsBaseType getType();

	/** The default value of the element that has this type. */
	Optional<Object> defaultValue();

	default Class<?> getJavaType() {
		return getType().javaType();
	}

	@Override
	default boolean isSimple() {
		return true;
	}

	@Override
	default boolean isSimpleType(CdsBaseType baseType) {
		return getType() == baseType;
	}

}
