// Stand-in for the API this library is written against: builder of an update statement.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

public final class UpdateBuilder<T extends StructuredType<?>> extends FilterableBuilder<Update<T>, T> implements Update<T> {

	private CqnStructuredTypeRef ref;
	private final List<Map<String, Object>> entries = new ArrayList<>();

	public UpdateBuilder(CqnStructuredTypeRef ref, Class<?> type) {
		super(type);
		this.ref = ref;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	public UpdateBuilder<T> ref(CqnStructuredTypeRef ref) {
		this.ref = ref;
		return this;
	}

	@Override
	public List<Map<String, Object>> entries() {
		return entries;
	}

	@Override
	public Update<T> data(Map<String, ?> data) {
		entries.clear();
		entries.add(new LinkedHashMap<>(data));
		return this;
	}

	@Override
	public Update<T> data(String element, Object value) {
		if (entries.isEmpty()) {
			entries.add(new LinkedHashMap<>());
		}
		entries.get(0).put(element, value);
		return this;
	}

	@Override
	public Update<T> entries(Iterable<? extends Map<String, ?>> entries) {
		this.entries.clear();
		entries.forEach(e -> this.entries.add(new LinkedHashMap<>(e)));
		return this;
	}
}
