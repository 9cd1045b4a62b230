// Stand-in for the API this library is written against: a type with named elements (entity, event, aspect, structured type).
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsStructuredType extends CdsType {

	Stream<CdsElement> elements();

	default Optional<CdsElement> findElement(String name) {
		return elements().filter(e -> e.getName().equals(name)).findFirst();
	}

	default CdsElement getElement(String name) {
		return findElement(name).orElseThrow(() -> new CdsElementNotFoundException(name, this));
	}

	default Optional<CdsElement> findAssociation(String name) {
		return findElement(name).filter(e -> e.getType().isAssociation());
	}

	default CdsElement getAssociation(String name) {
		return findAssociation(name).orElseThrow(() -> new CdsElementNotFoundException(name, this));
	}

	default Stream<CdsElement> keyElements() {
		return elements().filter(CdsElement::isKey);
	}

	default Stream<CdsElement> associations() {
		return elements().filter(e -> e.getType().isAssociation());
	}

	default Stream<CdsElement> compositions() {
		return associations().filter(e -> e.getType().as(CdsAssociationType.class).isComposition());
	}

	/** Follows a dot-separated path of associations and structured elements to the type it ends at. */
	@SuppressWarnings("unchecked")
	default <S extends CdsStructuredType> S getTargetOf(String path) {
		CdsStructuredType current = this;
		for (String segment : path.split("\\.")) {
			CdsType type = current.getElement(segment).getType();
			current = type.isAssociation() ? type.as(CdsAssociationType.class).getTarget() : type.as(CdsStructuredType.class);
		}
		return (S) current;
	}

	@Override
	default boolean isStructured() {
		return true;
	}

	/** Thrown when a structured type has no element of the given name. */
	class CdsElementNotFoundException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public CdsElementNotFoundException(String name, CdsStructuredType type) {
			super("No element '" + name + "' in '" + type.getQualifiedName() + "'");
		}
	}

}
