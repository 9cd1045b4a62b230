// Stand-in for the API this library is written against: builder of a path to an entity, with typed views through generated interfaces.
package com.sap.cds.ql;

import java.util.List;
import java.util.function.Function;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;

public interface StructuredType<T extends StructuredType<T>> {

	/** The path built so far. */
	StructuredTypeRef asRef();

	<E> ElementRef<E> get(String elementPath);

	/** Navigates along an association. */
	StructuredType<?> to(String association);

	<E extends StructuredType<E>> E to(String association, Class<E> type);

	T filter(CqnPredicate predicate);

	T filter(Function<T, CqnPredicate> predicate);

	/** Filters by equality of the given element values. */
	default T matching(java.util.Map<String, ?> values) {
		return filter(CQL.matching(values));
	}

	/** This path under an alias (kept by the ref and an expand of it). */
	T as(String alias);

	Expand<T> expand(List<? extends CqnSelectListItem> items);

	Selectable inline(List<? extends CqnSelectListItem> items);

	/** An expand of this path with the given items (all when none). */
	Expand<T> expand(CqnSelectListItem... items);

	@SuppressWarnings("unchecked")
	Expand<T> expand(Function<T, ? extends Selectable>... items);

	Expand<T> expand(String... elements);

	Selectable inline(CqnSelectListItem... items);

	Predicate anyMatch(Function<T, CqnPredicate> predicate);

	Predicate allMatch(Function<T, CqnPredicate> predicate);

	Predicate exists(Function<T, CqnPredicate> predicate);
}
