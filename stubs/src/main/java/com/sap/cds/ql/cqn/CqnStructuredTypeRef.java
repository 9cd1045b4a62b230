// Stand-in for the API this library is written against: reference to an entity or a path through associations.
package com.sap.cds.ql.cqn;

public interface CqnStructuredTypeRef extends CqnReference, CqnSource {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
