// Stand-in for the API this library is written against: common part of select, update and delete builders: ref, where and hints.
package com.sap.cds.ql.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnPredicate;

public abstract class FilterableBuilder<B, T> implements CqnFilterableStatement {

	protected final Class<?> type;
	protected CqnPredicate where;
	protected final Map<String, Object> hints = new HashMap<>();

	protected FilterableBuilder(Class<?> type) {
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	protected B self() {
		return (B) this;
	}

	/** A view rooted at the target, for lambdas. */
	@SuppressWarnings("unchecked")
	protected T root() {
		return (T) XsertBuilder.root(type);
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public Map<String, Object> hints() {
		return hints;
	}

	public B where(CqnPredicate predicate) {
		this.where = predicate;
		return self();
	}

	public B where(Function<T, CqnPredicate> predicate) {
		return where(predicate.apply(root()));
	}

	public B matching(Map<String, ?> values) {
		return where(CQL.matching(values));
	}

	public B hint(String name, Object value) {
		hints.put(name, value);
		return self();
	}

	public B hints(Map<String, ?> hints) {
		this.hints.putAll(hints);
		return self();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
