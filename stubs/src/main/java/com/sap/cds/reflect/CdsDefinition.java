// Stand-in for the API this library is written against: a named definition of the model.
package com.sap.cds.reflect;

public interface CdsDefinition extends CdsAnnotatable {

	String getQualifiedName();

	/** The name after the last dot of the qualified name. */
	default String getName() {
		String q = getQualifiedName();
		return q.substring(q.lastIndexOf('.') + 1);
	}

	/** The part of the qualified name before the last dot, or "". */
	default String getQualifier() {
		String q = getQualifiedName();
		int i = q.lastIndexOf('.');
		return i < 0 ? "" : q.substring(0, i);
	}

	default CdsKind getKind() {
		return CdsKind.TYPE;
	}

	default <T extends CdsDefinition> T as(Class<T> type) {
		return type.cast(this);
	}

}
