// Stand-in for the API this library is written against: reference to an element, possibly through associations; also a select list item.
package com.sap.cds.ql.cqn;

import java.util.Optional;
import java.util.stream.Stream;

public interface CqnElementRef extends CqnReference, CqnValue, CqnSelectListValue {

	@Override
	default CqnValue value() {
		return this;
	}

	@Override
	Optional<String> alias();

	/** The alias, or the path. */
	@Override
	default String displayName() {
		return alias().orElse(path());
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
}
