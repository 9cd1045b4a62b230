// Stand-in for the API this library is written against: a parameter of an operation or entity.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Optional;

public class CdsParameterImpl extends CdsAnnotatableImpl implements CdsParameter {

	private final String name;
	private final CdsType type;
	private final boolean notNull;
	private final Object defaultValue;

	public CdsParameterImpl(Collection<? extends CdsAnnotation<?>> annotations, String name, CdsType type, boolean notNull, Object defaultValue) {
		super(annotations);
		this.name = name;
		this.type = type;
		this.notNull = notNull;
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
	public boolean isNotNull() {
		return notNull;
	}

	@Override
	public Optional<Object> getDefaultValue() {
		return Optional.ofNullable(defaultValue);
	}

}
