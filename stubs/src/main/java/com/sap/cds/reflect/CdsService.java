// Stand-in for the API this library is written against: a service definition; its entities, operations and events are those named "<service>.*".
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsService extends CdsDefinition {

	Stream<CdsEntity> entities();

	Stream<CdsAction> actions();

	Stream<CdsFunction> functions();

	Stream<CdsEvent> events();

	default Optional<CdsEntity> findEntity(String name) {
		return entities().filter(e -> e.getName().equals(name) || e.getQualifiedName().equals(name)).findFirst();
	}

	default Optional<CdsAction> findAction(String name) {
		return actions().filter(e -> e.getName().equals(name) || e.getQualifiedName().equals(name)).findFirst();
	}

	default Optional<CdsFunction> findFunction(String name) {
		return functions().filter(e -> e.getName().equals(name) || e.getQualifiedName().equals(name)).findFirst();
	}

	@Override
	default CdsKind getKind() {
		return CdsKind.SERVICE;
	}

}
