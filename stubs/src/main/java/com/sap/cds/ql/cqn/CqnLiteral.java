// Stand-in for the API this library is written against: a constant or a value.
package com.sap.cds.ql.cqn;

public interface CqnLiteral<T> extends CqnValue {

	T value();

	/** A constant is written into the statement; a value may be sent as parameter. */
	default boolean isConstant() {
		return false;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
