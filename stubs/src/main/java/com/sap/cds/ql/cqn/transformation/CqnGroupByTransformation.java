// Stand-in for the API this library is written against: a group-by transformation step.
package com.sap.cds.ql.cqn.transformation;

import java.util.List;

import com.sap.cds.ql.cqn.CqnElementRef;

public interface CqnGroupByTransformation extends CqnTransformation {

	List<CqnElementRef> dimensions();

	@Override
	default Kind kind() {
		return Kind.GROUPBY;
	}
}
