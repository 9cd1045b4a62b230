// Stand-in for the API this library is written against: an entity with its bound operations and, for a view or projection, its query.
package com.sap.cds.reflect.impl;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsOperation;
import com.sap.cds.reflect.CdsParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class CdsEntityImpl extends CdsStructuredTypeImpl implements CdsEntity {

	private final boolean isAbstract;
	private final boolean projection;
	private final Map<String, Object> query;
	private final List<CdsOperation> operations = new ArrayList<>();
	private final List<CdsParameter> params = new ArrayList<>();

	/** query: the CSN of the view's query as {"SELECT": {...}}, or null for a plain entity. */
	public CdsEntityImpl(Collection<? extends CdsAnnotation<?>> annotations, String qualifiedName, boolean isAbstract, boolean projection,
			Map<String, Object> query) {
		super(annotations, qualifiedName, CdsKind.ENTITY);
		this.isAbstract = isAbstract;
		this.projection = projection;
		this.query = query;
	}

	void addOperation(CdsOperation operation) {
		operations.add(operation);
	}

	void addParam(CdsParameter param) {
		params.add(param);
	}

	@Override
	public Optional<CqnSelect> query() {
		return Optional.ofNullable(query).map(CdsModelReader::select);
	}

	/** The entity that a view or projection selects from, if it names one. */
	@SuppressWarnings("unchecked")
	public Optional<String> querySource() {
		return Optional.ofNullable(query).map(q -> (Map<String, Object>) q.get("SELECT")).map(s -> s.get("from"))
				.filter(Map.class::isInstance).map(f -> ((Map<String, Object>) f).get("ref")).filter(List.class::isInstance)
				.map(r -> ((List<Object>) r).get(0)).map(s -> s instanceof Map ? ((Map<String, Object>) s).get("id") : s).map(String::valueOf);
	}

	@Override
	public Stream<CdsAction> actions() {
		return operations.stream().filter(CdsAction.class::isInstance).map(CdsAction.class::cast);
	}

	@Override
	public Stream<CdsFunction> functions() {
		return operations.stream().filter(CdsFunction.class::isInstance).map(CdsFunction.class::cast);
	}

	@Override
	public Optional<CdsAction> findAction(String name) {
		return actions().filter(a -> a.getName().equals(name)).findFirst();
	}

	@Override
	public Optional<CdsFunction> findFunction(String name) {
		return functions().filter(a -> a.getName().equals(name)).findFirst();
	}

	@Override
	public Stream<CdsParameter> params() {
		return params.stream();
	}

	@Override
	public boolean isAbstract() {
		return isAbstract;
	}

	@Override
	public boolean isView() {
		return query != null && !projection;
	}

	@Override
	public boolean isProjection() {
		return projection;
	}

	@Override
	public CdsKind getKind() {
		return CdsKind.ENTITY;
	}

}
