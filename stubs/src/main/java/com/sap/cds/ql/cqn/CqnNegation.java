// Stand-in for the API this library is written against: negation of a predicate.
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnNegation extends CqnPredicate {

	CqnPredicate predicate();

	@Override
	default void accept(CqnVisitor visitor) {
		predicate().accept(visitor);
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.concat(predicate().tokens(), Stream.of(this));
	}
}
