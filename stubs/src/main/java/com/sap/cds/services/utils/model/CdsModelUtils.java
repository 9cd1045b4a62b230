// Stand-in for the API this library is written against: model lookups of statements and references.
package com.sap.cds.services.utils.model;

import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

public class CdsModelUtils {

	private CdsModelUtils() {
	}

	/** The entities along the reference, from its root to its target. */
	public static AnalysisResult getEntityPath(CqnStructuredTypeRef ref, CdsModel model) {
		return CqnAnalyzer.create(model).analyze(ref);
	}

	/** The entities along the statement's reference, with the keys of its where condition. */
	public static AnalysisResult getEntityPath(CqnStatement statement, CdsModel model) {
		return CqnAnalyzer.create(model).analyze(statement);
	}

	/** The entity that the reference's associations lead to, starting at the given entity. */
	public static CdsEntity getRefTarget(CqnStructuredTypeRef ref, CdsEntity entity) {
		for (CqnReference.Segment s : ref.segments()) {
			entity = entity.getTargetOf(s.id());
		}
		return entity;
	}
}
