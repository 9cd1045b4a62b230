// Stand-in for the API this library is written against: an event definition.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsKind;

import java.util.Collection;

public class CdsEventImpl extends CdsStructuredTypeImpl implements CdsEvent {

	public CdsEventImpl(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName) {
		super(annotations, qualifiedName, CdsKind.EVENT);
	}

}
