// Stand-in for the API this library is written against: the model read from CSN: all definitions by qualified name.
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsModel {

	Stream<CdsDefinition> definitions();

	default Stream<CdsService> services() {
		return all(CdsService.class);
	}

	default Stream<CdsEntity> entities() {
		return all(CdsEntity.class);
	}

	default Stream<CdsEvent> events() {
		return all(CdsEvent.class);
	}

	default Stream<CdsAction> actions() {
		return all(CdsAction.class);
	}

	default Stream<CdsFunction> functions() {
		return all(CdsFunction.class);
	}

	default Optional<CdsDefinition> findDefinition(String qualifiedName) {
		return definitions().filter(d -> d.getQualifiedName().equals(qualifiedName)).findFirst();
	}

	default Optional<CdsService> findService(String qualifiedName) {
		return find(qualifiedName, CdsService.class);
	}

	default Optional<CdsEntity> findEntity(String qualifiedName) {
		return find(qualifiedName, CdsEntity.class);
	}

	default Optional<CdsEvent> findEvent(String qualifiedName) {
		return find(qualifiedName, CdsEvent.class);
	}

	default Optional<CdsAction> findAction(String qualifiedName) {
		return find(qualifiedName, CdsAction.class);
	}

	default Optional<CdsFunction> findFunction(String qualifiedName) {
		return find(qualifiedName, CdsFunction.class);
	}

	default Optional<CdsStructuredType> findStructuredType(String qualifiedName) {
		return find(qualifiedName, CdsStructuredType.class);
	}

	default CdsService getService(String qualifiedName) {
		return get(qualifiedName, CdsService.class);
	}

	default CdsEntity getEntity(String qualifiedName) {
		return get(qualifiedName, CdsEntity.class);
	}

	default CdsEvent getEvent(String qualifiedName) {
		return get(qualifiedName, CdsEvent.class);
	}

	private <T> Stream<T> all(Class<T> type) {
		return definitions().filter(type::isInstance).map(type::cast);
	}

	private <T> Optional<T> find(String qualifiedName, Class<T> type) {
		return findDefinition(qualifiedName).filter(type::isInstance).map(type::cast);
	}

	private <T> T get(String qualifiedName, Class<T> type) {
		return find(qualifiedName, type).orElseThrow(() -> new CdsDefinitionNotFoundException(type.getSimpleName(), qualifiedName));
	}

	/** Thrown by the get methods when the model holds no such definition. */
	class CdsDefinitionNotFoundException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public CdsDefinitionNotFoundException(String kind, String qualifiedName) {
			super("No " + kind + " '" + qualifiedName + "' in the model");
		}
	}

}
