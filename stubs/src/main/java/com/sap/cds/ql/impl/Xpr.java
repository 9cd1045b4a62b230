// Stand-in for the API this library is written against: an expression of plain words and values, with an optional CDS type.
package com.sap.cds.ql.impl;

import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnToken;

public record Xpr(List<CqnToken> subtokens, String cdsType) implements CqnExpression, Value<Object> {

	public Xpr {
		subtokens = List.copyOf(subtokens);
	}

	/** The number of tokens. */
	public int size() {
		return subtokens.size();
	}

	@Override
	public Optional<String> type() {
		return Optional.ofNullable(cdsType);
	}

	@Override
	public Value<Object> type(String cdsType) {
		return new Xpr(subtokens, cdsType);
	}
}
