// Stand-in for the API this library is written against: a resolved path of segments from a root to a target.
package com.sap.cds.ql.cqn;

import java.util.Iterator;
import java.util.stream.Stream;

public interface Path extends Iterable<ResolvedSegment> {

	ResolvedSegment root();

	ResolvedSegment target();

	/** Iterates from the target back to the root. */
	Iterator<ResolvedSegment> reverse();

	Stream<ResolvedSegment> stream();
}
