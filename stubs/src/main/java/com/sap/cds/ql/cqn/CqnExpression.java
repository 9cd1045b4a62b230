// Stand-in for the API this library is written against: a sequence of tokens (plain text, values) forming one expression.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.stream.Stream;

public interface CqnExpression extends CqnValue {

	List<CqnToken> subtokens();

	@Override
	default void accept(CqnVisitor visitor) {
		subtokens().forEach(t -> t.accept(visitor));
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.concat(subtokens().stream().flatMap(CqnToken::tokens), Stream.of(this));
	}
}
