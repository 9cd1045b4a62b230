// Stand-in for the API this library is written against: a structured type holding its elements in CSN order.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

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
		CdsElement element = elements.get(name);
		int dot = name.indexOf('.');
		if (element != null || dot < 0) {
			return Optional.ofNullable(element);
		}
		// a path such as "size.w" or "author.ID" goes through structured elements and associations
		CdsType type = findElement(name.substring(0, dot)).<CdsType>map(CdsElement::getType).orElse(null);
		CdsStructuredType next = type == null ? null : type.isAssociation() ? type.as(CdsAssociationType.class).getTarget()
				: type.isStructured() ? type.as(CdsStructuredType.class) : null;
		return next == null ? Optional.empty() : next.findElement(name.substring(dot + 1));
	}

}
