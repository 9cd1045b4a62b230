// Stand-in for the API this library is written against: a resolved path of segments with their types and data.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

public class PathImpl implements Path {

	private final List<ResolvedSegment> segments;

	protected PathImpl(List<ResolvedSegment> segments) {
		this.segments = List.copyOf(segments);
	}

	/** A path of one segment: the root type with its data. */
	public static PathImpl of(CdsStructuredType type, Map<String, Object> values) {
		return new PathImpl(List.of(segment(new Tokens.Segment(type.getQualifiedName(), null), null, type, values)));
	}

	/** A resolved segment; the keys are the values of the type's key elements. */
	public static ResolvedSegment segment(CqnReference.Segment segment, CdsElement element, CdsStructuredType type,
			Map<String, Object> values) {
		Map<String, Object> v = values == null ? Map.of() : values;
		Map<String, Object> keys = new LinkedHashMap<>();
		type.keyElements().forEach(k -> {
			if (v.containsKey(k.getName())) {
				keys.put(k.getName(), v.get(k.getName()));
			}
		});
		return new Seg(segment, element, type, keys, v);
	}

	/** A path without segments, to append the root to. */
	public static PathImpl empty() {
		return new PathImpl(List.of());
	}

	/** This path extended by the element (an association or structure; null for the root) to the type with its data. */
	public PathImpl append(CdsElement element, CdsStructuredType type, Map<String, Object> values) {
		List<ResolvedSegment> list = new ArrayList<>(segments);
		String id = element == null ? type.getQualifiedName() : element.getName();
		list.add(segment(new Tokens.Segment(id, null), element, type, values));
		return new PathImpl(list);
	}

	@Override
	public Iterator<ResolvedSegment> iterator() {
		return segments.iterator();
	}

	@Override
	public ResolvedSegment root() {
		return segments.get(0);
	}

	@Override
	public ResolvedSegment target() {
		return segments.get(segments.size() - 1);
	}

	@Override
	public Iterator<ResolvedSegment> reverse() {
		List<ResolvedSegment> r = new ArrayList<>(segments);
		Collections.reverse(r);
		return r.iterator();
	}

	@Override
	public Stream<ResolvedSegment> stream() {
		return segments.stream();
	}

	@Override
	public String toString() {
		return new StructuredTypeRefImpl(segments.stream().map(ResolvedSegment::segment).toList()).path();
	}

	private record Seg(CqnReference.Segment segment, CdsElement element, CdsStructuredType type, Map<String, Object> keyValues,
			Map<String, Object> values) implements ResolvedSegment {
	}
}
