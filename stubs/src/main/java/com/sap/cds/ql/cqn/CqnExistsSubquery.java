// Stand-in for the API this library is written against: exists of a subquery; the subquery is not entered by accept.
package com.sap.cds.ql.cqn;

public interface CqnExistsSubquery extends CqnPredicate {

	CqnSelect subquery();

	default CqnSelect query() {
		return subquery();
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
