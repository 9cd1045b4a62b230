// Stand-in for the API this library is written against: inline of an association path into the parent row; accept does not enter it.
package com.sap.cds.ql.cqn;

import java.util.List;

public interface CqnInline extends CqnSelectListItem {

	CqnStructuredTypeRef ref();

	List<CqnSelectListItem> items();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
