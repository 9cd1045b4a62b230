// Stand-in for the API this library is written against: builds a structured type (or entity, event) from element builders.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CdsStructuredTypeBuilder<T extends CdsStructuredType> {

	private final Collection<? extends CdsAnnotation<?>> annotations;
	private final String qualifiedName;
	private final CdsKind kind;
	private final List<CdsElementBuilder<?>> elements = new ArrayList<>();

	/** name is the last part of qualifiedName; doc is not kept. */
	public CdsStructuredTypeBuilder(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsKind kind, String doc) {
		this.annotations = annotations;
		this.qualifiedName = qualifiedName;
		this.kind = kind;
	}

	public CdsStructuredTypeBuilder<T> addElements(Collection<? extends CdsElementBuilder<?>> builders) {
		elements.addAll(builders);
		return this;
	}

	@SuppressWarnings("unchecked")
	public T build() {
		CdsStructuredTypeImpl type = kind == CdsKind.ENTITY ? new CdsEntityImpl(annotations, qualifiedName, false, false, null)
				: kind == CdsKind.EVENT ? new CdsEventImpl(annotations, qualifiedName) : new CdsStructuredTypeImpl(annotations, qualifiedName, kind);
		elements.forEach(e -> type.addElement(e.build(type)));
		return (T) type;
	}

}
