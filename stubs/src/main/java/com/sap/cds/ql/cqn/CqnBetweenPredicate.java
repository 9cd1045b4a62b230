// Stand-in for the API this library is written against: value between low and high.
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnBetweenPredicate extends CqnPredicate {

	CqnValue value();

	CqnValue low();

	CqnValue high();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		low().accept(visitor);
		high().accept(visitor);
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.of(value().tokens(), low().tokens(), high().tokens(), Stream.of((CqnToken) this)).flatMap(s -> s);
	}
}
