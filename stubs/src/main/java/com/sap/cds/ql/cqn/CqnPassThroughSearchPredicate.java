// Stand-in for the API this library is written against: a search string passed through unchanged.
package com.sap.cds.ql.cqn;

public interface CqnPassThroughSearchPredicate extends CqnPredicate {

	String searchString();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
