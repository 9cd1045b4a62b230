// Stand-in for the API this library is written against: a list (tuple) of values.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.stream.Stream;

public interface CqnListValue extends CqnValue {

	List<CqnValue> values();

	default int size() {
		return values().size();
	}

	@Override
	default void accept(CqnVisitor visitor) {
		values().forEach(v -> v.accept(visitor));
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.concat(values().stream().flatMap(CqnToken::tokens), Stream.of(this));
	}
}
