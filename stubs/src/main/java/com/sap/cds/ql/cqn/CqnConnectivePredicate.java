// Stand-in for the API this library is written against: predicates joined by and / or.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.stream.Stream;

public interface CqnConnectivePredicate extends CqnPredicate {

	enum Operator {
		AND, OR
	}

	Operator operator();

	List<CqnPredicate> predicates();

	@Override
	default void accept(CqnVisitor visitor) {
		predicates().forEach(p -> p.accept(visitor));
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.concat(predicates().stream().flatMap(CqnToken::tokens), Stream.of(this));
	}
}
