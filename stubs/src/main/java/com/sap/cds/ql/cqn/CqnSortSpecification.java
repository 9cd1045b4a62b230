// Stand-in for the API this library is written against: a value with sort order.
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnSortSpecification extends CqnToken {

	enum Order {
		ASC, DESC, ASC_NULLS_LAST, DESC_NULLS_FIRST
	}

	CqnValue value();

	Order order();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.concat(value().tokens(), Stream.of(this));
	}
}
