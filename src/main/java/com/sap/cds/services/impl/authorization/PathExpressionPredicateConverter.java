/*
 * Rewrites an authorization predicate that navigates paths so it can be applied to one row of a
 * target entity. A visitor flags element or match references with more than one segment, ignoring
 * those starting with `$user`. If any are found, the predicate becomes an EXISTS subquery over the
 * target, tied to the outer row by key equality against `$outer`. `FALSE` and predicates that are
 * already EXISTS subqueries pass through unchanged.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.Set;

public class PathExpressionPredicateConverter {
	/**
	 * Reference to the enclosing query's row, used to correlate the subquery keys.
	 */
	private static final StructuredType<?> $OUTER = CQL.to("$outer");

	private PathExpressionPredicateConverter() {
	}

	public static CqnPredicate convert(CdsStructuredType target, CqnPredicate authorizationCondition) {
		return convert(target, null, authorizationCondition);
	}

	/**
	 * With an association, the correlation keys are its target keys; otherwise they are the
	 * concrete keys of the target. Example: key `ID` and condition `author.name = 'x'` give
	 * `exists(select from target where ID = $outer.ID and author.name = 'x')`.
	 */
	static CqnPredicate convert(CdsStructuredType target, CdsElement association, CqnPredicate authorizationCondition) {
		if (authorizationCondition.equals(CQL.FALSE)
				|| authorizationCondition.asPredicate() instanceof CqnExistsSubquery) {
			return authorizationCondition;
		}

		HasRefsWithComplexPaths v = new HasRefsWithComplexPaths();
		authorizationCondition.accept(v);
		if (v.containsPaths()) {
			// wrap the condition into an exists subquery correlated via the keys
			Set<String> keys = association != null ? CdsModelUtils.targetKeys(association)
					: CdsModelUtils.concreteKeyNames(target);
			// Keys {ID, locale} give "ID = $outer.ID and locale = $outer.locale".
			CqnPredicate joinCondition = keys.stream().map(k -> CQL.get(k).eq($OUTER.get(k))).collect(Conjunction.and());
			authorizationCondition = CQL.and(joinCondition, authorizationCondition);
			return CQL.exists(Select.from(target.getQualifiedName()).where(authorizationCondition));
		}

		return authorizationCondition;
	}

	private static class HasRefsWithComplexPaths implements CqnVisitor {
		/**
		 * Once set to true, the flag stays true, so later references are not checked.
		 */
		private boolean hasPath = false;

		@Override
		public void visit(CqnMatchPredicate match) {
			if (!hasPath) {
				hasPath = isPath(match.ref());
			}
		}

		@Override
		public void visit(CqnElementRef elementRef) {
			if (!hasPath) {
				hasPath = isPath(elementRef);
			}
		}

		private static boolean isPath(CqnReference ref) {
			// `author.name` has two segments and counts as a path; `$user.tenant` and the single
			// segment `name` do not.
			return ref.size() > 1 && !"$user".equals(ref.firstSegment());
		}

		public boolean containsPaths() {
			return hasPath;
		}

	}

}
