// Stand-in for the API this library is written against: visitor of CQN tokens; every method does nothing by default.
package com.sap.cds.ql.cqn;

public interface CqnVisitor {
	default void visit(CqnSelect select) {
		select.dispatch(this);
	}
	default void visit(CqnStructuredTypeRef ref) {}
	default void visit(CqnElementRef ref) {}
	default void visit(CqnLiteral<?> literal) {}
	default void visit(CqnParameter param) {}
	default void visit(CqnPlain plain) {}
	default void visit(CqnNullValue nil) {}
	default void visit(CqnListValue list) {}
	default void visit(CqnFunc func) {}
	default void visit(CqnArithmeticExpression expr) {}
	default void visit(CqnArithmeticNegation neg) {}
	default void visit(CqnExpression expr) {}
	default void visit(CqnComparisonPredicate comparison) {}
	default void visit(CqnConnectivePredicate connective) {}
	default void visit(CqnNegation negation) {}
	default void visit(CqnInPredicate in) {}
	default void visit(CqnBetweenPredicate between) {}
	default void visit(CqnContainmentTest test) {}
	default void visit(CqnExistsSubquery exists) {}
	default void visit(CqnMatchPredicate match) {}
	default void visit(CqnSearchTermPredicate search) {}
	default void visit(CqnPassThroughSearchPredicate search) {}
	default void visit(CqnSelectListValue value) {}
	default void visit(CqnExpand expand) {}
	default void visit(CqnInline inline) {}
	default void visit(CqnStar star) {}
	default void visit(CqnSortSpecification sort) {}
}
