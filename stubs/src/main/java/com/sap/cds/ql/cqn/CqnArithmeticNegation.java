// Stand-in for the API this library is written against: the negative of a value.
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnArithmeticNegation extends CqnValue {

	CqnValue value();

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
