// Stand-in for the API this library is written against: a search term.
package com.sap.cds.ql.cqn;

public interface CqnSearchTermPredicate extends CqnPredicate {

	String searchTerm();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
