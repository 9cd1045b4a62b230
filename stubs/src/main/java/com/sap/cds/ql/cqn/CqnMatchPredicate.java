// Stand-in for the API this library is written against: anyMatch / allMatch over an association path; the predicate is not entered by accept.
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnMatchPredicate extends CqnPredicate {

	enum Quantifier {
		ANY, ALL
	}

	CqnStructuredTypeRef ref();

	Quantifier quantifier();

	Optional<CqnPredicate> predicate();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
