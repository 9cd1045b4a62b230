// Stand-in for the API this library is written against: one segment of a path, resolved to its type and data.
package com.sap.cds.ql.cqn;

import java.util.Map;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

public interface ResolvedSegment {

	CqnReference.Segment segment();

	/** The element that leads to this segment; null for the root. */
	CdsElement element();

	CdsStructuredType type();

	/** The type as entity (a cast). */
	default CdsEntity entity() {
		return (CdsEntity) type();
	}

	/** The key values known for this segment (from a filter or the data). */
	Map<String, Object> keyValues();

	/** The values known for this segment (the data, or the filter's values). */
	Map<String, Object> values();
}
