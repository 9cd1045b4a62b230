// Stand-in for the API this library is written against: the star of a select list.
package com.sap.cds.ql.cqn;

public interface CqnStar extends CqnSelectListItem {

	static CqnStar star() {
		return new com.sap.cds.ql.impl.Tokens.Star();
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
