// Stand-in for the API this library is written against: an action or function with its parameters and return type.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsOperation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public abstract class CdsOperationImpl extends CdsDefinitionImpl implements CdsOperation {

	private final String name;
	private final List<CdsParameter> parameters = new ArrayList<>();
	private CdsType returnType;

	CdsOperationImpl(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsKind kind) {
		super(annotations, qualifiedName, kind);
		this.name = name;
	}

	/** Creates an action or function; a bound one has the entity's name as qualifier. */
	public static CdsOperationImpl create(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, String name, boolean function) {
		return function ? new Function(annotations, qualifiedName, name) : new Action(annotations, qualifiedName, name);
	}

	void addParameter(CdsParameter parameter) {
		parameters.add(parameter);
	}

	void setReturnType(CdsType returnType) {
		this.returnType = returnType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Stream<CdsParameter> parameters() {
		return parameters.stream();
	}

	@Override
	public Optional<CdsType> returnType() {
		return Optional.ofNullable(returnType);
	}

	static class Action extends CdsOperationImpl implements CdsAction {
		Action(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, String name) {
			super(annotations, qualifiedName, name, CdsKind.ACTION);
		}
	}

	static class Function extends CdsOperationImpl implements CdsFunction {
		Function(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, String name) {
			super(annotations, qualifiedName, name, CdsKind.FUNCTION);
		}
	}

}
