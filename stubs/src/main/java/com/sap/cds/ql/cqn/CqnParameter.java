// Stand-in for the API this library is written against: a named or positional parameter.
package com.sap.cds.ql.cqn;

public interface CqnParameter extends CqnValue {

	String name();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
