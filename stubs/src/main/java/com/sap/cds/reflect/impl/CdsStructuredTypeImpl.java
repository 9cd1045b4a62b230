// Stand-in for the API this library is written against: a structured type holding its elements in CSN order.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class CdsStructuredTypeImpl extends CdsDefinitionImpl implements CdsStructuredType {

	private final Map<String, CdsElement> elements = new LinkedHashMap<>();

	public CdsStructuredTypeImpl(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, CdsKind kind) {
		super(annotations, qualifiedName, kind);
	}

	void addElement(CdsElement element) {
		elements.put(element.getName(), element);
	}

	@Override
	public Stream<CdsElement> elements() {
		return elements.values().stream();
	}

	@Override
	public Optional<CdsElement> findElement(String name) {
		return Optional.ofNullable(elements.get(name));
	}

}
