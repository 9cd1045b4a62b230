// Stand-in for the API this library is written against: a function call.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.stream.Stream;

public interface CqnFunc extends CqnValue {

	String func();

	List<CqnValue> args();

	@Override
	default void accept(CqnVisitor visitor) {
		args().forEach(v -> v.accept(visitor));
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.concat(args().stream().flatMap(CqnToken::tokens), Stream.of(this));
	}
}
