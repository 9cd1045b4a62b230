// Stand-in for the API this library is written against: an entity, possibly a view or projection, with its bound operations.
package com.sap.cds.reflect;

import com.sap.cds.ql.cqn.CqnSelect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsEntity extends CdsStructuredType {

	/** The query of a view or projection. */
	Optional<CqnSelect> query();

	Stream<CdsAction> actions();

	Optional<CdsAction> findAction(String name);

	Optional<CdsFunction> findFunction(String name);

	default CdsAction getAction(String name) {
		return findAction(name).orElseThrow(() -> new IllegalArgumentException("No action '" + name + "' in " + getQualifiedName()));
	}

	default Stream<CdsFunction> functions() {
		return Stream.empty();
	}

	default CdsFunction getFunction(String name) {
		return findFunction(name).orElseThrow(() -> new IllegalArgumentException("No function '" + name + "' in " + getQualifiedName()));
	}

	default Stream<CdsParameter> params() {
		return Stream.empty();
	}

	default boolean isAbstract() {
		return false;
	}

	default boolean isView() {
		return query().isPresent();
	}

	default boolean isProjection() {
		return false;
	}

	@Override
	default CdsKind getKind() {
		return CdsKind.ENTITY;
	}

}
