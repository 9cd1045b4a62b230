// Stand-in for the API this library is written against: builder of a select statement.
package com.sap.cds.ql;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;

public interface Select<T extends StructuredType<?>> extends CqnSelect {

	static Select<StructuredType<?>> from(String entityName) {
		return SelectBuilder.from(entityName);
	}

	static Select<StructuredType<?>> from(CdsEntity entity) {
		return SelectBuilder.from(entity.getQualifiedName());
	}

	static <E extends StructuredType<E>> Select<E> from(Class<E> type) {
		return SelectBuilder.from(type);
	}

	static Select<StructuredType<?>> from(StructuredType<?> path) {
		return SelectBuilder.from(path.asRef());
	}

	static Select<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return SelectBuilder.from(ref);
	}

	static Select<StructuredType<?>> from(CqnSelect subquery) {
		return SelectBuilder.fromSubquery(subquery);
	}

	static Select<StructuredType<?>> copy(CqnSelect select) {
		return SelectBuilder.copy(select);
	}

	Select<T> columns(String... elements);

	Select<T> columns(CqnSelectListItem... items);

	Select<T> columns(List<? extends CqnSelectListItem> items);

	Select<T> columns(Stream<? extends CqnSelectListItem> items);

	@SuppressWarnings("unchecked")
	Select<T> columns(Function<T, ? extends CqnSelectListItem>... items);

	Select<T> excluding(String... elements);

	/** Adds a filter to the target segment of the ref. */
	Select<T> filter(CqnPredicate predicate);

	Select<T> where(CqnPredicate predicate);

	Select<T> where(Function<T, CqnPredicate> predicate);

	/** Equality of each element with its value. */
	Select<T> matching(Map<String, ?> values);

	Select<T> search(CqnPredicate search);

	Select<T> groupBy(List<? extends CqnValue> groupBy);

	Select<T> having(CqnPredicate having);

	Select<T> orderBy(List<? extends CqnSortSpecification> orderBy);

	Select<T> orderBy(CqnSortSpecification... orderBy);

	@SuppressWarnings("unchecked")
	Select<T> orderBy(Function<T, CqnSortSpecification>... orderBy);

	Select<T> limit(long top);

	Select<T> limit(long top, long skip);

	Select<T> inlineCount();

	Select<T> inlineCount(boolean inlineCount);

	Select<T> distinct();

	Select<T> lock(CqnLock.Mode mode);

	Select<T> hint(String name, Object value);

	Select<T> hints(Map<String, ?> hints);
}
