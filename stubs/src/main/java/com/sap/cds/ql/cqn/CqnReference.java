// Stand-in for the API this library is written against: a path of segments with optional filters.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public interface CqnReference extends CqnToken {

	List<? extends Segment> segments();

	default Optional<String> alias() {
		return Optional.empty();
	}

	default int size() {
		return segments().size();
	}

	default Segment rootSegment() {
		return segments().get(0);
	}

	default Segment targetSegment() {
		return segments().get(size() - 1);
	}

	default String firstSegment() {
		return rootSegment().id();
	}

	default String lastSegment() {
		return targetSegment().id();
	}

	/** The segment ids joined by dots. */
	default String path() {
		return segments().stream().map(Segment::id).collect(Collectors.joining("."));
	}

	interface Segment extends CqnToken {
		String id();

		Optional<CqnPredicate> filter();
	}
}
