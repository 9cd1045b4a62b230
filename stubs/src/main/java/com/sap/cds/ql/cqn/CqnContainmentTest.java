// Stand-in for the API this library is written against: contains / startsWith / endsWith test of a string value.
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnContainmentTest extends CqnPredicate {

	enum Position {
		ANY, START, END
	}

	Position position();

	CqnValue value();

	CqnValue term();

	boolean caseInsensitive();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		term().accept(visitor);
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.concat(Stream.concat(value().tokens(), term().tokens()), Stream.of(this));
	}
}
