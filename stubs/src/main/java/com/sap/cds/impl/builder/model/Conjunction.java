// Stand-in for the API this library is written against: collects predicates into their conjunction.
package com.sap.cds.impl.builder.model;

import java.util.stream.Collector;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnPredicate;

public final class Conjunction {

	private Conjunction() {
	}

	public static Collector<CqnPredicate, ?, CqnPredicate> and() {
		return CQL.withAnd();
	}
}
