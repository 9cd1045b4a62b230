// Stand-in for the API this library is written against: builder of a delete statement.
package com.sap.cds.ql;

import java.util.Map;
import java.util.function.Function;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsEntity;

public interface Delete<T extends StructuredType<?>> extends CqnDelete {

	static Delete<StructuredType<?>> from(String entityName) {
		return new DeleteBuilder<>(XsertBuilder.ref(entityName), null);
	}

	static Delete<StructuredType<?>> from(CdsEntity entity) {
		return from(entity.getQualifiedName());
	}

	static <E extends StructuredType<E>> Delete<E> from(Class<E> type) {
		return new DeleteBuilder<>(XsertBuilder.ref(type), type);
	}

	static Delete<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return new DeleteBuilder<>(ref, null);
	}

	Delete<T> where(CqnPredicate predicate);

	Delete<T> where(Function<T, CqnPredicate> predicate);

	Delete<T> matching(Map<String, ?> values);

	Delete<T> hint(String name, Object value);

	Delete<T> hints(Map<String, ?> hints);
}
