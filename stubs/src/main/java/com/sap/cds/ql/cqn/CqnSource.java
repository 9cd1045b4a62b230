// Stand-in for the API this library is written against: source of a select: an entity ref or a subquery.
package com.sap.cds.ql.cqn;

public interface CqnSource extends CqnToken {

	default boolean isRef() {
		return this instanceof CqnStructuredTypeRef;
	}

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default CqnStructuredTypeRef asRef() {
		return (CqnStructuredTypeRef) this;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}
}
