// Stand-in for the API this library is written against: a predicate builder: and, or, not.
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;

public interface Predicate extends CqnPredicate, Value<Boolean> {

	default Predicate and(CqnPredicate other) {
		return CQL.predicate(CQL.and(this, other));
	}

	default Predicate or(CqnPredicate other) {
		return CQL.predicate(CQL.or(this, other));
	}

	default Predicate not() {
		return CQL.predicate(CQL.not(this));
	}
}
