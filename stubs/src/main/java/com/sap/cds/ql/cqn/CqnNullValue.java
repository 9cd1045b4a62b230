// Stand-in for the API this library is written against: the null value.
package com.sap.cds.ql.cqn;

public interface CqnNullValue extends CqnValue {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
