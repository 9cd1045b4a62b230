// Stand-in for the API this library is written against: an arrayed ("many") type.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsType;

import java.util.List;

public class CdsArrayedTypeImpl extends CdsDefinitionImpl implements CdsArrayedType {

	private final CdsType itemsType;

	public CdsArrayedTypeImpl(String qualifiedName, CdsType itemsType) {
		super(List.of(), qualifiedName, CdsKind.TYPE);
		this.itemsType = itemsType;
	}

	@Override
	public CdsType getItemsType() {
		return itemsType;
	}

}
