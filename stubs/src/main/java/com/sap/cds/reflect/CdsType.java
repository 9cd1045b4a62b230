// Stand-in for the API this library is written against: a type: simple, enum, arrayed, association or structured.
package com.sap.cds.reflect;

public interface CdsType extends CdsDefinition {

	default boolean isSimple() {
		return false;
	}

	default boolean isStructured() {
		return false;
	}

	default boolean isAssociation() {
		return false;
	}

	default boolean isArrayed() {
		return false;
	}

	default boolean isEnum() {
		return false;
	}

	default boolean isSimpleType(CdsBaseType baseType) {
		return false;
	}

}
