// Stand-in for the API this library is written against: builder of a delete statement.
package com.sap.cds.ql.impl;

import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

public final class DeleteBuilder<T extends StructuredType<?>> extends FilterableBuilder<Delete<T>, T> implements Delete<T> {

	private CqnStructuredTypeRef ref;

	public DeleteBuilder(CqnStructuredTypeRef ref, Class<?> type) {
		super(type);
		this.ref = ref;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	public DeleteBuilder<T> ref(CqnStructuredTypeRef ref) {
		this.ref = ref;
		return this;
	}
}
