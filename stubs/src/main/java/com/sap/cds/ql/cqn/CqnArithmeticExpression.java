// Stand-in for the API this library is written against: a binary arithmetic expression.
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnArithmeticExpression extends CqnValue {

	enum Operator {
		ADD("+"), SUB("-"), MUL("*"), DIV("/");

		public final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}
	}

	CqnValue left();

	Operator operator();

	CqnValue right();

	@Override
	default void accept(CqnVisitor visitor) {
		left().accept(visitor);
		right().accept(visitor);
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.concat(Stream.concat(left().tokens(), right().tokens()), Stream.of(this));
	}
}
