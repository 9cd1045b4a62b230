// Stand-in for the API this library is written against: builds an expression token by token.
package com.sap.cds.impl.parser.builder;

import java.util.ArrayList;
import java.util.List;

import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.impl.Tokens;
import com.sap.cds.ql.impl.Xpr;

public final class ExpressionBuilder {

	private final List<CqnToken> tokens = new ArrayList<>();

	private ExpressionBuilder() {
	}

	public static ExpressionBuilder create() {
		return new ExpressionBuilder();
	}

	public ExpressionBuilder plain(String words) {
		tokens.add(new Tokens.Plain<>(words));
		return this;
	}

	public ExpressionBuilder ref(CqnElementRef ref) {
		tokens.add(ref);
		return this;
	}

	public ExpressionBuilder add(CqnToken token) {
		tokens.add(token);
		return this;
	}

	public Value<?> value() {
		return new Xpr(tokens, null);
	}
}
