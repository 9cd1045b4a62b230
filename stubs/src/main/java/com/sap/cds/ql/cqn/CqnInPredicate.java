// Stand-in for the API this library is written against: a value (or tuple) in a list of values.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.stream.Stream;

public interface CqnInPredicate extends CqnPredicate {

	CqnValue value();

	/** The values to compare with, as one list value. */
	CqnListValue valueSet();

	default List<CqnValue> values() {
		return valueSet().values();
	}

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		valueSet().accept(visitor);
		visitor.visit(this);
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.concat(Stream.concat(value().tokens(), valueSet().tokens()), Stream.of(this));
	}
}
