// Stand-in for the API this library is written against: a value builder with comparisons, ordering and alias.
package com.sap.cds.ql;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.Tokens;

public interface Value<T> extends CqnValue, Selectable {

	@Override
	default boolean isRef() {
		return CqnValue.super.isRef();
	}

	@Override
	default CqnElementRef asRef() {
		return CqnValue.super.asRef();
	}

	@Override
	default Stream<CqnElementRef> ofRef() {
		return CqnValue.super.ofRef();
	}

	/** The CDS type name given with type(String), if any. */
	default Optional<String> type() {
		return Optional.empty();
	}

	/** This value under an alias, as item of a select list. */
	default CqnSelectListValue as(String alias) {
		return new Tokens.SelectListValue(this, alias);
	}

	/** This value with a CDS type name; only expressions keep it (other values have their own type). */
	default Value<T> type(String cdsType) {
		return this;
	}

	default Predicate comparison(Operator op, Object other) {
		return new Tokens.Comparison(this, op, Tokens.value(other));
	}

	default Predicate eq(T v) {
		return comparison(Operator.EQ, v);
	}

	default Predicate eq(Value<T> v) {
		return comparison(Operator.EQ, v);
	}

	default Predicate ne(T v) {
		return comparison(Operator.NE, v);
	}

	default Predicate ne(Value<T> v) {
		return comparison(Operator.NE, v);
	}

	default Predicate gt(T v) {
		return comparison(Operator.GT, v);
	}

	default Predicate gt(Value<T> v) {
		return comparison(Operator.GT, v);
	}

	default Predicate ge(T v) {
		return comparison(Operator.GE, v);
	}

	default Predicate ge(Value<T> v) {
		return comparison(Operator.GE, v);
	}

	default Predicate lt(T v) {
		return comparison(Operator.LT, v);
	}

	default Predicate lt(Value<T> v) {
		return comparison(Operator.LT, v);
	}

	default Predicate le(T v) {
		return comparison(Operator.LE, v);
	}

	default Predicate le(Value<T> v) {
		return comparison(Operator.LE, v);
	}

	default Predicate isNull() {
		return comparison(Operator.IS, null);
	}

	default Predicate isNotNull() {
		return comparison(Operator.IS_NOT, null);
	}

	@SuppressWarnings("unchecked")
	default Predicate in(T... values) {
		return in(Arrays.asList(values));
	}

	default Predicate in(Collection<?> values) {
		return new Tokens.In(this, values.stream().map(Tokens::value).toList());
	}

	default Predicate between(T low, T high) {
		return new Tokens.Between(this, Tokens.value(low), Tokens.value(high));
	}

	default Predicate contains(String term) {
		return new Tokens.Containment(CqnContainmentTest.Position.ANY, this, Tokens.value(term), false);
	}

	default Predicate startsWith(String term) {
		return new Tokens.Containment(CqnContainmentTest.Position.START, this, Tokens.value(term), false);
	}

	default Predicate endsWith(String term) {
		return new Tokens.Containment(CqnContainmentTest.Position.END, this, Tokens.value(term), false);
	}

	default Value<T> plus(Object v) {
		return new Tokens.Arithmetic<>(this, CqnArithmeticExpression.Operator.ADD, Tokens.value(v));
	}

	default Value<T> minus(Object v) {
		return new Tokens.Arithmetic<>(this, CqnArithmeticExpression.Operator.SUB, Tokens.value(v));
	}

	default CqnSortSpecification asc() {
		return new Tokens.Sort(this, CqnSortSpecification.Order.ASC);
	}

	default CqnSortSpecification desc() {
		return new Tokens.Sort(this, CqnSortSpecification.Order.DESC);
	}
}
