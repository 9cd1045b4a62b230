// Stand-in for the API this library is written against: a ref to an entity or an association path, with optional alias.
package com.sap.cds.ql.impl;

import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnReference.Segment;

public record StructuredTypeRefImpl(List<? extends Segment> segments, String as) implements StructuredTypeRef {

	public StructuredTypeRefImpl {
		segments = List.copyOf(segments);
	}

	public StructuredTypeRefImpl(List<? extends Segment> segments) {
		this(segments, null);
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(as);
	}
}
