// Stand-in for the API this library is written against: the resolved path of a ref or statement, with the key values it gives.
package com.sap.cds.ql.cqn;

import java.util.Map;

import com.sap.cds.reflect.CdsEntity;

public interface AnalysisResult extends Path {

	default CdsEntity rootEntity() {
		return root().entity();
	}

	default CdsEntity targetEntity() {
		return target().entity();
	}

	/** The values of the target's key elements, from its filter and the where condition. */
	default Map<String, Object> targetKeyValues() {
		return target().keyValues();
	}

	default Map<String, Object> targetKeys() {
		return targetKeyValues();
	}

}
