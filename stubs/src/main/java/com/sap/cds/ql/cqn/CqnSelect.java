// Stand-in for the API this library is written against: a select statement.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.transformation.CqnTransformation;

public interface CqnSelect extends CqnFilterableStatement, CqnSource {

	CqnSource from();

	@Override
	default CqnStructuredTypeRef ref() {
		return from().isRef() ? from().asRef() : from().asSelect().ref();
	}

	List<CqnSelectListItem> items();

	/** The names of elements excluded from a star. */
	List<String> excluding();

	List<CqnSortSpecification> orderBy();

	List<CqnValue> groupBy();

	Optional<CqnPredicate> having();

	Optional<CqnPredicate> search();

	/** The limit, or -1. */
	long top();

	long skip();

	default boolean hasLimit() {
		return top() >= 0 || skip() > 0;
	}

	boolean hasInlineCount();

	boolean isDistinct();

	Optional<CqnLock> getLock();

	List<CqnTransformation> transformations();

	/** Visits ref, items, where, search, group by, having and order by, without visiting this select. */
	default void dispatch(CqnVisitor visitor) {
		from().accept(visitor);
		items().forEach(i -> i.accept(visitor));
		where().ifPresent(w -> w.accept(visitor));
		search().ifPresent(s -> s.accept(visitor));
		groupBy().forEach(g -> g.accept(visitor));
		having().ifPresent(h -> h.accept(visitor));
		orderBy().forEach(o -> o.accept(visitor));
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.of(this);
	}

	@Override
	default boolean isRef() {
		return false;
	}

	@Override
	default boolean isSelect() {
		return true;
	}

	@Override
	default CqnSelect asSelect() {
		return this;
	}
}
