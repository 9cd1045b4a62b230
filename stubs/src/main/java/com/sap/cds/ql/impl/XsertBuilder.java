// Stand-in for the API this library is written against: insert and upsert builders: target ref, entries and hints.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.cds.ql.Insert;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnXsert;

public abstract class XsertBuilder<B> implements CqnXsert {

	private CqnStructuredTypeRef ref;
	private final List<Map<String, Object>> entries = new ArrayList<>();
	private final Map<String, Object> hints = new HashMap<>();

	XsertBuilder(CqnStructuredTypeRef ref) {
		this.ref = ref;
	}

	public static StructuredTypeRefImpl ref(String entityName) {
		return new StructuredTypeRefImpl(List.of(new Tokens.Segment(entityName, null)));
	}

	public static StructuredTypeRefImpl ref(Class<?> type) {
		return ref(StructuredTypeImpl.entityName(type));
	}

	public static Insert insert(CqnStructuredTypeRef ref) {
		return new InsertBuilder(ref);
	}

	public static Upsert upsert(CqnStructuredTypeRef ref) {
		return new UpsertBuilder(ref);
	}

	@SuppressWarnings("unchecked")
	private B self() {
		return (B) this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	public B ref(CqnStructuredTypeRef ref) {
		this.ref = ref;
		return self();
	}

	@Override
	public List<Map<String, Object>> entries() {
		return entries;
	}

	@Override
	public Map<String, Object> hints() {
		return hints;
	}

	public B entry(Map<String, ?> entry) {
		entries.add(new LinkedHashMap<>(entry));
		return self();
	}

	public B entries(Iterable<? extends Map<String, ?>> entries) {
		this.entries.clear();
		entries.forEach(this::entry);
		return self();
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

	public static final class InsertBuilder extends XsertBuilder<Insert> implements Insert {
		InsertBuilder(CqnStructuredTypeRef ref) {
			super(ref);
		}
	}

	public static final class UpsertBuilder extends XsertBuilder<Upsert> implements Upsert {
		UpsertBuilder(CqnStructuredTypeRef ref) {
			super(ref);
		}
	}

	/** A lambda root: a path of no segments, typed if the class is known. */
	static Object root(Class<?> type) {
		return type == null ? StructuredTypeImpl.of(List.of()) : StructuredTypeImpl.typed(type, List.of());
	}

}
