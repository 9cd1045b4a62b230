// Stand-in for the API this library is written against: the plain tree of CQN values and predicates built by CQL and the builders.
package com.sap.cds.ql.impl;

import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.*;

public final class Tokens {

	private Tokens() {
	}

	public static final Null NULL = new Null();

	/** A value token for an object: tokens stay, null becomes the null value, others a literal. */
	public static CqnValue value(Object o) {
		if (o == null) {
			return NULL;
		}
		if (o instanceof CqnValue v) {
			return v;
		}
		return new Literal<>(o, false);
	}

	public record Literal<T>(T value, boolean isConstant) implements CqnLiteral<T>, Value<T> {
	}

	public record Param<T>(String name) implements CqnParameter, Value<T> {
	}

	public record Plain<T>(String plain) implements CqnPlain, Value<T> {

		@Override
		public String toString() {
			return toJson();
		}
	}

	public record Null() implements CqnNullValue, Value<Object> {
	}

	public record ListValue(List<CqnValue> values) implements CqnListValue, Value<Object> {
	}

	public record Func<T>(String func, List<CqnValue> args) implements CqnFunc, Value<T> {
	}

	public record Arithmetic<T>(CqnValue left, CqnArithmeticExpression.Operator operator, CqnValue right)
			implements CqnArithmeticExpression, Value<T> {
	}

	public record Negative<T>(CqnValue value) implements CqnArithmeticNegation, Value<T> {
	}

	/** A value of another implementation as value builder. */
	public record Aliased<T>(CqnValue value, String as) implements Value<T>, CqnSelectListValue {

		@Override
		public String displayName() {
			return as;
		}

		@Override
		public Optional<String> alias() {
			return Optional.ofNullable(as);
		}

		@Override
		public void accept(CqnVisitor visitor) {
			value.accept(visitor);
			visitor.visit((CqnSelectListValue) this);
		}

		@Override
		public java.util.stream.Stream<CqnToken> tokens() {
			return java.util.stream.Stream.concat(value.tokens(), java.util.stream.Stream.of(this));
		}
	}

	/** An item of a select list: a value with optional alias. */
	public record SelectListValue(CqnValue value, String as) implements CqnSelectListValue {

		/** The item as held by a statement: values are wrapped, a ref's alias moves to the item. */
		public static CqnSelectListItem of(CqnSelectListItem item) {
			if (item instanceof SelectListValue) {
				return item;
			}
			if (!(item instanceof CqnSelectListValue slv)) {
				return item instanceof CqnValue v ? new SelectListValue(v, null) : item;
			}
			CqnValue v = slv.value();
			if (v != slv) {
				return new SelectListValue(v, slv.alias().orElse(null));
			}
			if (v instanceof CqnElementRef ref && ref.alias().isPresent()) {
				return new SelectListValue(new ElementRefImpl<>(ref.segments(), null), ref.alias().get());
			}
			return new SelectListValue(v, null);
		}

		@Override
		public Optional<String> alias() {
			return Optional.ofNullable(as);
		}

		@Override
		public String displayName() {
			return alias().orElseGet(() -> value.isRef() ? value.asRef().path() : value.toJson());
		}

		@Override
		public void accept(CqnVisitor visitor) {
			value.accept(visitor);
			visitor.visit(this);
		}

		@Override
		public java.util.stream.Stream<CqnToken> tokens() {
			return java.util.stream.Stream.concat(value.tokens(), java.util.stream.Stream.of(this));
		}
	}

	public record Star() implements CqnStar, Selectable {
	}

	public record Inline(CqnStructuredTypeRef ref, List<CqnSelectListItem> items) implements CqnInline, Selectable {
	}

	public record Sort(CqnValue value, CqnSortSpecification.Order order) implements CqnSortSpecification {
	}

	public record Segment(String id, CqnPredicate where) implements CqnReference.Segment {

		@Override
		public Optional<CqnPredicate> filter() {
			return Optional.ofNullable(where);
		}
	}

	public record Comparison(CqnValue left, CqnComparisonPredicate.Operator operator, CqnValue right)
			implements CqnComparisonPredicate, Predicate {
	}

	public record Connective(CqnConnectivePredicate.Operator operator, List<CqnPredicate> predicates)
			implements CqnConnectivePredicate, Predicate {
	}

	public record Negation(CqnPredicate predicate) implements CqnNegation, Predicate {
	}

	public record In(CqnValue value, CqnListValue valueSet) implements CqnInPredicate, Predicate {

		public In(CqnValue value, List<CqnValue> values) {
			this(value, new ListValue(List.copyOf(values)));
		}
	}

	public record Between(CqnValue value, CqnValue low, CqnValue high) implements CqnBetweenPredicate, Predicate {
	}

	public record Containment(CqnContainmentTest.Position position, CqnValue value, CqnValue term, boolean caseInsensitive)
			implements CqnContainmentTest, Predicate {
	}

	public record Exists(CqnSelect subquery) implements CqnExistsSubquery, Predicate {
	}

	public record Match(CqnStructuredTypeRef ref, CqnMatchPredicate.Quantifier quantifier, CqnPredicate condition)
			implements CqnMatchPredicate, Predicate {

		@Override
		public Optional<CqnPredicate> predicate() {
			return Optional.ofNullable(condition);
		}
	}

	public record Search(String searchTerm) implements CqnSearchTermPredicate, Predicate {
	}

	/** A predicate given as a plain value (for example a boolean expression). */
	public record ValuePredicate(CqnValue value) implements CqnPredicate, Predicate {

		@Override
		public void accept(CqnVisitor visitor) {
			value.accept(visitor);
		}

		@Override
		public java.util.stream.Stream<CqnToken> tokens() {
			return value.tokens();
		}
	}
}
