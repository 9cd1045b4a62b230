// Stand-in for the API this library is written against: a simple type with the enum values of the CSN.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEnumType;

import java.util.Collection;
import java.util.Map;

public class CdsEnumTypeImpl<T> extends CdsSimpleTypeImpl implements CdsEnumType<T> {

	private final Map<String, Enumeral<T>> enumerals;

	public CdsEnumTypeImpl(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, CdsBaseType baseType, Object defaultValue,
			Map<String, Enumeral<T>> enumerals) {
		super(annotations, qualifiedName, baseType, defaultValue);
		this.enumerals = enumerals;
	}

	@Override
	public Map<String, Enumeral<T>> enumerals() {
		return enumerals;
	}

	public static <T> Enumeral<T> enumeral(String name, T value) {
		return new Enumeral<T>() {
			@Override
			public String name() {
				return name;
			}

			@Override
			public T value() {
				return value;
			}
		};
	}

}
