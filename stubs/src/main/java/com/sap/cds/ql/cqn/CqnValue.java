// Stand-in for the API this library is written against: a value token: ref, literal, parameter, function, expression.
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnValue extends CqnToken {

	default boolean isRef() {
		return this instanceof CqnElementRef;
	}

	default CqnElementRef asRef() {
		return (CqnElementRef) this;
	}

	/** This value as element ref, or nothing. */
	default Stream<CqnElementRef> ofRef() {
		return isRef() ? Stream.of(asRef()) : Stream.empty();
	}

	default boolean isLiteral() {
		return this instanceof CqnLiteral;
	}

	default CqnLiteral<?> asLiteral() {
		return (CqnLiteral<?>) this;
	}

	default boolean isParameter() {
		return this instanceof CqnParameter;
	}

	default CqnParameter asParameter() {
		return (CqnParameter) this;
	}

	default boolean isNullValue() {
		return this instanceof CqnNullValue;
	}

	default boolean isFunction() {
		return this instanceof CqnFunc;
	}

	default CqnFunc asFunction() {
		return (CqnFunc) this;
	}

	default boolean isList() {
		return this instanceof CqnListValue;
	}

	default CqnListValue asList() {
		return (CqnListValue) this;
	}

	default boolean isExpression() {
		return this instanceof CqnExpression;
	}

	default boolean isPredicate() {
		return this instanceof CqnPredicate;
	}

	default CqnPredicate asPredicate() {
		return (CqnPredicate) this;
	}
}
