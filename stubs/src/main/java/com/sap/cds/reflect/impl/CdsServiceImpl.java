// Stand-in for the API this library is written against: a service; its members are the definitions named "<service>.<name>".
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;

import java.util.Collection;
import java.util.stream.Stream;

public class CdsServiceImpl extends CdsDefinitionImpl implements com.sap.cds.reflect.CdsService {

	private final CdsModel model;

	public CdsServiceImpl(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, CdsModel model) {
		super(annotations, qualifiedName, CdsKind.SERVICE);
		this.model = model;
	}

	private <T extends CdsDefinition> Stream<T> members(Stream<T> all) {
		String prefix = getQualifiedName() + ".";
		return all.filter(d -> d.getQualifiedName().startsWith(prefix));
	}

	@Override
	public Stream<CdsEntity> entities() {
		return members(model.entities());
	}

	@Override
	public Stream<CdsAction> actions() {
		return members(model.actions());
	}

	@Override
	public Stream<CdsFunction> functions() {
		return members(model.functions());
	}

	@Override
	public Stream<CdsEvent> events() {
		return members(model.events());
	}

}
