// Stand-in for the API this library is written against: static factory of CQN values, predicates, refs and copies.
package com.sap.cds.ql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ElementRefImpl;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.RefBuilderImpl;
import com.sap.cds.ql.impl.StructuredTypeImpl;
import com.sap.cds.ql.impl.Tokens;

public final class CQL {

	public static final Predicate TRUE = CqnBoolLiteral.TRUE;
	public static final Predicate FALSE = CqnBoolLiteral.FALSE;

	private CQL() {
	}

	/** A ref to an element; the path may contain dots. */
	public static <T> ElementRef<T> get(String path) {
		return new ElementRefImpl<>(segments(path), null);
	}

	public static <T> ElementRef<T> get(List<? extends Segment> segments) {
		return new ElementRefImpl<>(segments, null);
	}

	/** A path starting at an association (or entity); the path may contain dots. */
	public static StructuredType<?> to(String path) {
		return StructuredTypeImpl.of(segments(path));
	}

	public static StructuredType<?> to(List<? extends Segment> segments) {
		return StructuredTypeImpl.of(segments);
	}

	/** A path starting at the entity of the given name. */
	public static StructuredType<?> entity(String entityName) {
		return StructuredTypeImpl.of(List.of(refSegment(entityName)));
	}

	public static <E extends StructuredType<E>> E entity(Class<E> type) {
		return StructuredTypeImpl.typed(type, List.of(refSegment(StructuredTypeImpl.entityName(type))));
	}

	public static Segment refSegment(String id) {
		return new Tokens.Segment(id, null);
	}

	public static Segment refSegment(String id, CqnPredicate filter) {
		return new Tokens.Segment(id, filter);
	}

	/** A value that may be sent as parameter. */
	public static <T> Value<T> val(T value) {
		return new Tokens.Literal<>(value, false);
	}

	/** A value written into the statement. */
	public static <T> Value<T> constant(T value) {
		return new Tokens.Literal<>(value, true);
	}

	public static <T> Value<T> param(String name) {
		return new Tokens.Param<>(name);
	}

	public static <T> Value<T> plain(String plain) {
		return new Tokens.Plain<>(plain);
	}

	/** The id of the current user ($user). */
	public static Value<String> userId() {
		return new ElementRefImpl<>(List.of(refSegment("$user")), null);
	}

	public static Value<Long> count() {
		return new Tokens.Func<>("count", List.of());
	}

	public static <T> Value<T> min(Value<T> value) {
		return new Tokens.Func<>("min", List.of(value));
	}

	public static <T> Value<T> max(Value<T> value) {
		return new Tokens.Func<>("max", List.of(value));
	}

	public static Selectable star() {
		return new Tokens.Star();
	}

	public static CqnSortSpecification sort(CqnValue value, CqnSortSpecification.Order order) {
		return new Tokens.Sort(value, order);
	}

	public static Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
		return new Tokens.Comparison(lhs, op, rhs);
	}

	public static CqnPredicate and(CqnPredicate a, CqnPredicate b) {
		return connect(CqnConnectivePredicate.Operator.AND, List.of(a, b));
	}

	public static CqnPredicate and(Iterable<? extends CqnPredicate> predicates) {
		return connect(CqnConnectivePredicate.Operator.AND, predicates);
	}

	public static CqnPredicate or(CqnPredicate a, CqnPredicate b) {
		return connect(CqnConnectivePredicate.Operator.OR, List.of(a, b));
	}

	public static CqnPredicate or(Iterable<? extends CqnPredicate> predicates) {
		return connect(CqnConnectivePredicate.Operator.OR, predicates);
	}

	/** Joins predicates; nested connectives of the same operator are flattened, one predicate stays as it is. */
	public static CqnPredicate connect(CqnConnectivePredicate.Operator op, Iterable<? extends CqnPredicate> predicates) {
		List<CqnPredicate> list = new ArrayList<>();
		for (CqnPredicate p : predicates) {
			if (p instanceof CqnConnectivePredicate c && c.operator() == op) {
				list.addAll(c.predicates());
			} else {
				list.add(p);
			}
		}
		if (list.isEmpty()) {
			return op == CqnConnectivePredicate.Operator.AND ? TRUE : FALSE;
		}
		if (list.size() == 1) {
			return predicate(list.get(0));
		}
		return new Tokens.Connective(op, List.copyOf(list));
	}

	public static Collector<CqnPredicate, ?, CqnPredicate> withAnd() {
		return Collectors.collectingAndThen(Collectors.toList(), CQL::and);
	}

	public static Collector<CqnPredicate, ?, CqnPredicate> withOr() {
		return Collectors.collectingAndThen(Collectors.toList(), CQL::or);
	}

	public static CqnPredicate not(CqnPredicate predicate) {
		return new Tokens.Negation(predicate);
	}

	public static Predicate exists(CqnSelect subquery) {
		return new Tokens.Exists(subquery);
	}

	/** Equality of each element with its value, joined by and. */
	public static Predicate matching(Map<String, ?> values) {
		return predicate(and(values.entrySet().stream().map(e -> (CqnPredicate) comparison(get(e.getKey()),
				CqnComparisonPredicate.Operator.EQ, Tokens.value(e.getValue()))).toList()));
	}

	/** Tuple in: the elements' values equal one of the value sets. */
	public static Predicate in(List<String> elements, Collection<? extends Map<String, ?>> valueSets) {
		if (elements.size() == 1) {
			String e = elements.get(0);
			return new Tokens.In(get(e), valueSets.stream().map(m -> Tokens.value(m.get(e))).toList());
		}
		CqnValue tuple = new Tokens.ListValue(elements.stream().map(e -> (CqnValue) get(e)).toList());
		return new Tokens.In(tuple, valueSets.stream()
				.map(m -> (CqnValue) new Tokens.ListValue(elements.stream().map(e -> Tokens.value(m.get(e))).toList())).toList());
	}

	public static Predicate in(CqnValue value, Collection<?> values) {
		return new Tokens.In(value, values.stream().map(Tokens::value).toList());
	}

	/** The predicate as builder. */
	public static Predicate predicate(CqnPredicate p) {
		return p instanceof Predicate pred ? pred : new Tokens.ValuePredicate(p);
	}

	public static <S extends CqnStatement> S copy(S statement) {
		return ExpressionVisitor.copy(statement, new Modifier() {
		});
	}

	public static <S extends CqnStatement> S copy(S statement, Modifier modifier) {
		return ExpressionVisitor.copy(statement, modifier);
	}

	public static Predicate copy(CqnPredicate predicate, Modifier modifier) {
		return predicate(ExpressionVisitor.copy(predicate, modifier));
	}

	public static Predicate copy(CqnPredicate predicate) {
		return copy(predicate, new Modifier() {
		});
	}

	public static Expand<?> copy(CqnExpand expand) {
		return ExpandBuilder.copy(expand);
	}

	public static RefBuilder<StructuredTypeRef> copy(CqnStructuredTypeRef ref) {
		return RefBuilderImpl.structured(ref);
	}

	public static RefBuilder<ElementRef<?>> copy(CqnElementRef ref) {
		return RefBuilderImpl.element(ref);
	}

	/** The segments of a dotted path. */
	static List<Segment> segments(String path) {
		List<Segment> list = new ArrayList<>();
		for (String id : path.split("\\.")) {
			list.add(refSegment(id));
		}
		return list;
	}
}
