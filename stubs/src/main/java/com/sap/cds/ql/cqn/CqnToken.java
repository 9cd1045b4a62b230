// Stand-in for the API this library is written against: base of every CQN token, with visitor entry and JSON form.
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

import com.sap.cds.impl.parser.token.Jsonizer;

public interface CqnToken {

	/** Calls the visitor for this token; composite tokens visit their children first. */
	default void accept(CqnVisitor visitor) {
	}

	/** This token and all tokens below it (subqueries and expands not entered). */
	default Stream<CqnToken> tokens() {
		return Stream.of(this);
	}

	default String toJson() {
		return Jsonizer.json(this);
	}
}
