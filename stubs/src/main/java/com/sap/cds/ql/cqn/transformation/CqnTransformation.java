// Stand-in for the API this library is written against: a transformation step of a select.
package com.sap.cds.ql.cqn.transformation;

public interface CqnTransformation {

	enum Kind {
		FILTER, SEARCH, GROUPBY, AGGREGATE, ORDERBY, TOP, SKIP, COMPUTE
	}

	Kind kind();
}
