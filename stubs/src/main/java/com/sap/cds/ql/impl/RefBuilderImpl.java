// Stand-in for the API this library is written against: a modifiable copy of a ref.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

public final class RefBuilderImpl<T extends CqnReference> implements RefBuilder<T> {

	private final List<RefSegment> segments = new ArrayList<>();
	private final BiFunction<List<Tokens.Segment>, String, T> factory;
	private String alias;

	private RefBuilderImpl(CqnReference ref, BiFunction<List<Tokens.Segment>, String, T> factory) {
		ref.segments().forEach(s -> segments.add(new Seg(s.id(), s.filter().orElse(null))));
		this.alias = ref.alias().orElse(null);
		this.factory = factory;
	}

	public static RefBuilder<StructuredTypeRef> structured(CqnReference ref) {
		return new RefBuilderImpl<>(ref, StructuredTypeRefImpl::new);
	}

	public static RefBuilder<ElementRef<?>> element(CqnReference ref) {
		return new RefBuilderImpl<>(ref, ElementRefImpl::new);
	}

	@Override
	public List<RefSegment> segments() {
		return segments;
	}

	@Override
	public RefBuilder<T> as(String alias) {
		this.alias = alias;
		return this;
	}

	@Override
	public T build() {
		return factory.apply(segments.stream().map(s -> new Tokens.Segment(s.id(), s.filter().orElse(null))).toList(), alias);
	}

	private static final class Seg implements RefSegment {
		private String id;
		private CqnPredicate filter;

		Seg(String id, CqnPredicate filter) {
			this.id = id;
			this.filter = filter;
		}

		@Override
		public String id() {
			return id;
		}

		@Override
		public Optional<CqnPredicate> filter() {
			return Optional.ofNullable(filter);
		}

		@Override
		public RefSegment id(String id) {
			this.id = id;
			return this;
		}

		@Override
		public RefSegment filter(CqnPredicate filter) {
			this.filter = filter;
			return this;
		}
	}
}
