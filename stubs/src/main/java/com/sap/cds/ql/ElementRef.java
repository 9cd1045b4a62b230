// Stand-in for the API this library is written against: a reference to an element as value builder.
package com.sap.cds.ql;

import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.ElementRefImpl;

public interface ElementRef<T> extends CqnElementRef, Value<T> {

	@Override
	default CqnValue value() {
		return this;
	}

	@Override
	Optional<String> alias();

	@Override
	default String displayName() {
		return CqnElementRef.super.displayName();
	}

	@Override
	default boolean isRef() {
		return true;
	}

	@Override
	default CqnElementRef asRef() {
		return this;
	}

	@Override
	default Stream<CqnElementRef> ofRef() {
		return Stream.of(this);
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit((CqnElementRef) this);
	}

	@Override
	default ElementRef<T> as(String alias) {
		return new ElementRefImpl<>(segments(), alias);
	}

	/** This ref without alias. */
	default ElementRef<T> withoutAlias() {
		return new ElementRefImpl<>(segments(), null);
	}
}
