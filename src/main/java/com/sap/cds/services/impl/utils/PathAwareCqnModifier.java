package com.sap.cds.services.impl.utils;

import java.util.ArrayList;
import java.util.List;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsEntity;

/**
 * A {@link TargetAwareCqnModifier} that resolves the statement's ref and lets subclasses replace
 * each of its segments.
 */
public abstract class PathAwareCqnModifier extends TargetAwareCqnModifier {

	protected final CqnAnalyzer analyzer;

	protected PathAwareCqnModifier(CqnAnalyzer analyzer, CdsEntity target) {
		super(target);
		this.analyzer = analyzer;
	}

	/** Returns the segment at the given position of the ref, or a replacement for it. */
	protected CqnReference.Segment segment(CqnReference.Segment segment, ResolvedSegment resolved, int position,
			CqnStructuredTypeRef ref) {
		return segment;
	}

	@Override
	public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
		// a ref starting with an element of the target is relative (e.g. of a match predicate)
		if (getTarget() != null && getTarget().findElement(ref.firstSegment()).isPresent()) {
			return ref;
		}
		List<CqnReference.Segment> segments = new ArrayList<>(ref.size());
		boolean changed = false;
		int position = 0;
		for (ResolvedSegment resolved : analyzer.analyze(ref)) {
			CqnReference.Segment segment = segment(resolved.segment(), resolved, position++, ref);
			changed |= segment != resolved.segment();
			segments.add(segment);
		}
		if (!changed) {
			return ref;
		}
		StructuredType<?> copy = CQL.to(segments);
		ref.alias().ifPresent(copy::as);
		return copy.asRef();
	}
}
