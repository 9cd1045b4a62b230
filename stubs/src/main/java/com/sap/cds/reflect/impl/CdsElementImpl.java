// Stand-in for the API this library is written against: an element of a structured type.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Optional;

public class CdsElementImpl extends CdsAnnotatableImpl implements CdsElement {

	private final String name;
	private final CdsStructuredType declaringType;
	private final CdsType type;
	private final boolean key, virtual, notNull, localized;
	private final Object defaultValue;

	public CdsElementImpl(Collection<? extends CdsAnnotation<?>> annotations, String name, CdsStructuredType declaringType, CdsType type,
			boolean key, boolean virtual, boolean notNull, boolean localized, Object defaultValue) {
		super(annotations);
		this.name = name;
		this.declaringType = declaringType;
		this.type = type;
		this.key = key;
		this.virtual = virtual;
		this.notNull = notNull;
		this.localized = localized;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends CdsType> T getType() {
		return (T) type;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends CdsStructuredType> T getDeclaringType() {
		return (T) declaringType;
	}

	@Override
	public boolean isKey() {
		return key;
	}

	@Override
	public boolean isVirtual() {
		return virtual;
	}

	@Override
	public boolean isNotNull() {
		return notNull;
	}

	@Override
	public boolean isLocalized() {
		return localized;
	}

	@Override
	public Optional<Object> defaultValue() {
		return Optional.ofNullable(defaultValue);
	}

	@Override
	public String toString() {
		return getQualifiedName();
	}

}
