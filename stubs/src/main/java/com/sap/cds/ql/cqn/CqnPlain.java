// Stand-in for the API this library is written against: a plain piece of query text.
package com.sap.cds.ql.cqn;

public interface CqnPlain extends CqnValue {

	String plain();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
