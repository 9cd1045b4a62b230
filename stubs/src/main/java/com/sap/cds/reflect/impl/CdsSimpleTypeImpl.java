// Stand-in for the API this library is written against: a simple type with the default value of its element.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsSimpleType;

import java.util.Collection;
import java.util.Optional;

public class CdsSimpleTypeImpl extends CdsDefinitionImpl implements CdsSimpleType {

	private final CdsBaseType baseType;
	private final Object defaultValue;

	public CdsSimpleTypeImpl(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, CdsBaseType baseType, Object defaultValue) {
		super(annotations, qualifiedName, CdsKind.TYPE);
		this.baseType = baseType;
		this.defaultValue = defaultValue;
	}

	@Override
	public CdsBaseType getType() {
		return baseType;
	}

	@Override
	public Optional<Object> defaultValue() {
		return Optional.ofNullable(defaultValue);
	}

}
