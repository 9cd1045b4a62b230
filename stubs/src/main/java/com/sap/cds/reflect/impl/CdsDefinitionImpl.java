// Stand-in for the API this library is written against: a named, annotated definition of the model.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsKind;

import java.util.Collection;

public class CdsDefinitionImpl extends CdsAnnotatableImpl implements CdsDefinition {

	private final String qualifiedName;
	private final CdsKind kind;

	public CdsDefinitionImpl(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, CdsKind kind) {
		super(annotations);
		this.qualifiedName = qualifiedName;
		this.kind = kind;
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public CdsKind getKind() {
		return kind;
	}

	@Override
	public String toString() {
		return qualifiedName;
	}

}
