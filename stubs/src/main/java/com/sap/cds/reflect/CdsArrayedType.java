// Stand-in for the API this library is written against: a type "many" of an items type.
package com.sap.cds.reflect;

public interface CdsArrayedType extends CdsType {

	CdsType getItemsType();

	@Override
	default boolean isArrayed() {
		return true;
	}

}
