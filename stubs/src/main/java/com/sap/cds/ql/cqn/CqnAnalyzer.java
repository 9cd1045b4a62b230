// Stand-in for the API this library is written against: resolves refs and statements against the model.
package com.sap.cds.ql.cqn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.cds.ql.impl.PathImpl;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

public final class CqnAnalyzer {

	private final CdsModel model;

	private CqnAnalyzer(CdsModel model) {
		this.model = model;
	}

	public static CqnAnalyzer create(CdsModel model) {
		return new CqnAnalyzer(model);
	}

	public AnalysisResult analyze(CqnStructuredTypeRef ref) {
		return analyze(ref, null);
	}

	/** The statement's ref; the equalities of its where condition count for the target. */
	public AnalysisResult analyze(CqnStatement statement) {
		CqnPredicate where = statement instanceof CqnFilterableStatement f ? f.where().orElse(null) : null;
		if (statement instanceof CqnSelect s && s.from().isSelect()) {
			return analyze(s.from().asSelect());
		}
		return analyze(statement.ref(), where);
	}

	private AnalysisResult analyze(CqnStructuredTypeRef ref, CqnPredicate where) {
		List<ResolvedSegment> resolved = new ArrayList<>();
		List<? extends CqnReference.Segment> segments = ref.segments();
		CdsStructuredType type = null;
		for (int i = 0; i < segments.size(); i++) {
			CqnReference.Segment s = segments.get(i);
			CdsElement element = null;
			if (i == 0) {
				type = model.getEntity(s.id());
			} else {
				element = type.getElement(s.id());
				type = element.getType().isAssociation() ? element.getType().as(CdsAssociationType.class).getTarget()
						: element.getType().as(CdsStructuredType.class);
			}
			Map<String, Object> values = new LinkedHashMap<>(equalityValues(s.filter().orElse(null)));
			if (i == segments.size() - 1) {
				values.putAll(equalityValues(where));
			}
			resolved.add(PathImpl.segment(s, element, type, values));
		}
		return new Result(resolved);
	}

	/** Element values of equality comparisons (element = value) joined by and; parameters are skipped. */
	public static Map<String, Object> equalityValues(CqnPredicate p) {
		Map<String, Object> values = new LinkedHashMap<>();
		collect(p, values);
		return values;
	}

	private static void collect(CqnToken p, Map<String, Object> values) {
		if (p instanceof CqnConnectivePredicate c && c.operator() == CqnConnectivePredicate.Operator.AND) {
			c.predicates().forEach(x -> collect(x, values));
		} else if (p instanceof CqnComparisonPredicate c && (c.operator() == CqnComparisonPredicate.Operator.EQ
				|| c.operator() == CqnComparisonPredicate.Operator.IS)) {
			put(c.left(), c.right(), values);
			put(c.right(), c.left(), values);
		} else if (p instanceof com.sap.cds.ql.impl.Tokens.ValuePredicate v) {
			collect(v.value(), values);
		}
	}

	private static void put(CqnValue ref, CqnValue val, Map<String, Object> values) {
		if (ref.isRef() && ref.asRef().size() == 1) {
			if (val.isLiteral()) {
				values.put(ref.asRef().lastSegment(), val.asLiteral().value());
			} else if (val.isNullValue()) {
				values.put(ref.asRef().lastSegment(), null);
			}
		}
	}

	private static final class Result extends PathImpl implements AnalysisResult {
		Result(List<ResolvedSegment> segments) {
			super(segments);
		}
	}
}
