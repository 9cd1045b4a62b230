// Stand-in for the API this library is written against: builds an element outside of a read model.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;

public class CdsElementBuilder<T extends CdsType> {

	private final Collection<? extends CdsAnnotation<?>> annotations;
	private final String name;
	private final CdsStructuredType declaringType;
	private final boolean key, virtual, notNull, localized;
	private final Object defaultValue;
	private final String doc;
	private CdsType type;

	public CdsElementBuilder(Collection<? extends CdsAnnotation<?>> annotations, String name, CdsStructuredType declaringType, boolean key,
			boolean virtual, boolean notNull, boolean localized, Object defaultValue, String doc) {
		this.annotations = annotations;
		this.name = name;
		this.declaringType = declaringType;
		this.key = key;
		this.virtual = virtual;
		this.notNull = notNull;
		this.localized = localized;
		this.defaultValue = defaultValue;
		this.doc = doc;
	}

	public CdsElementBuilder<T> type(CdsType type) {
		this.type = type;
		return this;
	}

	CdsElementImpl build(CdsStructuredType owner) {
		return new CdsElementImpl(annotations, name, owner != null ? owner : declaringType, type, key, virtual, notNull, localized, defaultValue);
	}

	@Override
	public String toString() {
		return name + (doc == null || doc.isEmpty() ? "" : " (" + doc + ")");
	}

}
