// Stand-in for the API this library is written against: a modifiable copy of a ref.
package com.sap.cds.ql;

import java.util.List;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

public interface RefBuilder<T extends CqnReference> {

	/** The segments, modifiable. */
	List<RefSegment> segments();

	default RefSegment rootSegment() {
		return segments().get(0);
	}

	default RefSegment targetSegment() {
		return segments().get(segments().size() - 1);
	}

	RefBuilder<T> as(String alias);

	T build();

	interface RefSegment extends CqnReference.Segment {

		RefSegment id(String id);

		RefSegment filter(CqnPredicate filter);
	}
}
