// Stand-in for the API this library is written against: an element ref: segments and optional alias.
package com.sap.cds.ql.impl;

import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.cqn.CqnReference.Segment;

public record ElementRefImpl<T>(List<? extends Segment> segments, String as) implements ElementRef<T> {

	public ElementRefImpl {
		segments = List.copyOf(segments);
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(as);
	}
}
