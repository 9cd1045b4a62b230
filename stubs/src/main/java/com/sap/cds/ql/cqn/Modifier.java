// Stand-in for the API this library is written against: callbacks of a statement copy (CQL.copy); each returns its input unchanged by default.
package com.sap.cds.ql.cqn;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.impl.Tokens;

public interface Modifier {

	/** The target ref of a statement, or the ref of an expand / inline / match. */
	default CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
		return ref;
	}

	default CqnValue ref(CqnElementRef ref) {
		return ref;
	}

	default CqnValue literal(CqnLiteral<?> literal) {
		return literal;
	}

	default CqnValue parameter(CqnParameter param) {
		return param;
	}

	default CqnValue function(String name, List<Value<?>> args) {
		return new Tokens.Func<>(name, List.copyOf(args));
	}

	default CqnPredicate comparison(Value<?> lhs, Operator op, Value<?> rhs) {
		return CQL.comparison(lhs, op, rhs);
	}

	default CqnPredicate in(Value<?> value, Collection<CqnValue> values) {
		return new Tokens.In(value, List.copyOf(values));
	}

	default CqnPredicate connective(CqnConnectivePredicate.Operator op, List<CqnPredicate> predicates) {
		return CQL.connect(op, predicates);
	}

	default CqnPredicate negation(Predicate predicate) {
		return CQL.not(predicate);
	}

	default CqnPredicate match(StructuredTypeRef ref, Predicate predicate, CqnMatchPredicate.Quantifier quantifier) {
		return new Tokens.Match(ref, quantifier, predicate);
	}

	default CqnPredicate exists(CqnSelect subquery) {
		return CQL.exists(subquery);
	}

	/** The where condition (null if there is none); null removes it. */
	default CqnPredicate where(Predicate where) {
		return where;
	}

	default CqnPredicate search(Predicate search) {
		return search;
	}

	default CqnPredicate having(Predicate having) {
		return having;
	}

	/** The items that stand for all elements (an empty select list or a star). */
	default List<CqnSelectListItem> selectAll() {
		return List.of(CQL.star());
	}

	default List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
		return items;
	}

	default CqnSelectListItem selectListValue(Value<?> value, String alias) {
		return new Tokens.SelectListValue(value, alias);
	}

	/** An expand, not copied: its items are relative to its target. */
	default CqnSelectListItem expand(CqnExpand expand) {
		return expand;
	}

	/** An inline, not copied: its items are relative to its target. */
	default CqnSelectListItem inline(CqnInline inline) {
		return inline;
	}

	default List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
		return orderBy;
	}

	default List<CqnValue> groupBy(List<CqnValue> groupBy) {
		return groupBy;
	}

	default long top(long top) {
		return top;
	}

	default long skip(long skip) {
		return skip;
	}

	default boolean inlineCount(boolean inlineCount) {
		return inlineCount;
	}

	default List<Map<String, Object>> entries(List<Map<String, Object>> entries) {
		return entries;
	}
}
