// Stand-in for the API this library is written against: builder of an update statement.
package com.sap.cds.ql;

import java.util.Map;
import java.util.function.Function;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsEntity;

public interface Update<T extends StructuredType<?>> extends CqnUpdate {

	static Update<StructuredType<?>> entity(String entityName) {
		return new UpdateBuilder<>(XsertBuilder.ref(entityName), null);
	}

	static Update<StructuredType<?>> entity(CdsEntity entity) {
		return entity(entity.getQualifiedName());
	}

	static <E extends StructuredType<E>> Update<E> entity(Class<E> type) {
		return new UpdateBuilder<>(XsertBuilder.ref(type), type);
	}

	static Update<StructuredType<?>> entity(CqnStructuredTypeRef ref) {
		return new UpdateBuilder<>(ref, null);
	}

	Update<T> data(Map<String, ?> data);

	Update<T> data(String element, Object value);

	Update<T> entries(Iterable<? extends Map<String, ?>> entries);

	Update<T> where(CqnPredicate predicate);

	Update<T> where(Function<T, CqnPredicate> predicate);

	Update<T> matching(Map<String, ?> values);

	Update<T> hint(String name, Object value);

	Update<T> hints(Map<String, ?> hints);
}
