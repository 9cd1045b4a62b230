/*
 * Copies a predicate through a Modifier that replaces $user references in comparisons and in lists
 * with literals taken from the UserInfo, and leaves all other parts unchanged. values maps a
 * reference to a list of strings: the name for a one-segment reference, the tenant for
 * $user.tenant, and otherwise the attribute named by the remaining segments joined with dots.
 * Where a list of several values cannot be expressed, MultipleAttributeValuesNotSupportedException
 * is thrown, carrying the resource name.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.services.request.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Replaces $user (the user's name), $user.tenant and $user.<attribute> in a where condition by the user's values. */
class PredicateResolver {

	/** A user attribute with several values where only one can be used. */
	static class MultipleAttributeValuesNotSupportedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final String attributeName;
		private final String resourceName;

		MultipleAttributeValuesNotSupportedException(String attributeName, String resourceName) {
			super("User attribute '" + attributeName + "' has multiple values in '" + resourceName + "'");
			this.attributeName = attributeName;
			this.resourceName = resourceName;
		}

		String getAttributeName() {
			return attributeName;
		}

		String getResourceName() {
			return resourceName;
		}
	}

	private PredicateResolver() {
	}

	/**
	 * A comparison with a user value of several values becomes "in" (=) or "not in" (!=); other
	 * operators fail. A user attribute without values matches nothing, except with "is null".
	 */
	static CqnPredicate resolve(CqnPredicate predicate, UserInfo user, String resourceName) {
		return CQL.copy(predicate, new Modifier() {
			@Override
			public CqnPredicate comparison(Value<?> lhs, Operator op, Value<?> rhs) {
				if (!isUser(lhs) && !isUser(rhs)) {
					// No $user reference on either side, so the comparison is rebuilt unchanged.
					return CQL.comparison(lhs, op, rhs);
				}
				if (isUser(lhs) && isUser(rhs)) {
					// When both sides are user references, each must have at most one value; an
					// empty one becomes a null literal.
					return CQL.comparison(single(lhs), op, single(rhs));
				}
				CqnValue userRef = isUser(lhs) ? lhs : rhs;
				CqnValue other = isUser(lhs) ? rhs : lhs;
				List<String> values = values(userRef);
				if (op == Operator.IS || op == Operator.IS_NOT) {
					// Example: $user.dept IS NULL with no dept values gives TRUE, and with values
					// ['A'] gives FALSE; IS NOT inverts both.
					return values.isEmpty() == (op == Operator.IS) ? CQL.TRUE : CQL.FALSE;
				} else if (values.isEmpty()) {
					// Any other operator with no user values can never match.
					return CQL.FALSE;
				} else if (values.size() == 1) {
					// Exactly one value replaces the reference on its own side. Example:
					// $user.level < 5 with level ['3'] becomes '3' < 5.
					return isUser(lhs) ? CQL.comparison(CQL.val(values.get(0)), op, rhs) : CQL.comparison(lhs, op, CQL.val(values.get(0)));
				} else if (op == Operator.EQ) {
					// Example: dept = $user.dept with values ['A','B'] becomes dept in ('A','B').
					return CQL.in(other, values);
				} else if (op == Operator.NE) {
					return CQL.not(CQL.in(other, values));
				}
				// Operators other than =, != and the null checks, such as <, cannot compare
				// against several values.
				throw new MultipleAttributeValuesNotSupportedException(userRef.asRef().path(), resourceName);
			}

			@Override
			public CqnPredicate in(Value<?> value, Collection<CqnValue> list) {
				List<CqnValue> resolved = new ArrayList<>();
				list.forEach(v -> {
					if (isUser(v)) {
						values(v).forEach(x -> resolved.add(CQL.val(x)));
					} else {
						resolved.add(v);
					}
				});
				// Each user reference in the list expands to all of its values, and an empty
				// result can match nothing. Example: x in ($user.dept, 'C') with ['A','B'] becomes
				// x in ('A','B','C').
				return resolved.isEmpty() ? CQL.FALSE : Modifier.super.in(isUser(value) ? single(value) : value, resolved);
			}

			private Value<?> single(CqnValue userRef) {
				List<String> values = values(userRef);
				if (values.size() > 1) {
					throw new MultipleAttributeValuesNotSupportedException(userRef.asRef().path(), resourceName);
				}
				return CQL.val(values.isEmpty() ? null : values.get(0));
			}

			private List<String> values(CqnValue userRef) {
				// Example: $user.address.city gives the segments [$user, address, city] and is
				// looked up as the attribute 'address.city'.
				List<String> segments = userRef.asRef().segments().stream().map(s -> s.id()).toList();
				if (segments.size() == 1) {
					return user.getName() == null ? List.of() : List.of(user.getName());
				} else if (segments.size() == 2 && "tenant".equals(segments.get(1))) {
					return user.getTenant() == null ? List.of() : List.of(user.getTenant());
				}
				return user.getAttributeValues(String.join(".", segments.subList(1, segments.size())));
			}
		});
	}

	private static boolean isUser(CqnValue value) {
		// Only references whose first segment is exactly $user count; literals and other
		// references are left alone.
		return value.isRef() && "$user".equals(value.asRef().firstSegment());
	}
}
