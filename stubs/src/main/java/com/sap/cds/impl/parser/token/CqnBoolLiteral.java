// Stand-in for the API this library is written against: the boolean literals true and false as predicates.
package com.sap.cds.impl.parser.token;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnLiteral;

public record CqnBoolLiteral(Boolean value) implements CqnLiteral<Boolean>, Predicate {

	public static final CqnBoolLiteral TRUE = new CqnBoolLiteral(true);
	public static final CqnBoolLiteral FALSE = new CqnBoolLiteral(false);

	@Override
	public boolean isConstant() {
		return true;
	}
}
