// Stand-in for the API this library is written against: writes a message target as an OData path, e.g. items(ID=1,IsActiveEntity=false)/title.
package com.sap.cds.services.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

public final class ODataUtils {

	public enum TargetSerialization {
		V4_STABLE
	}

	private ODataUtils() {
	}

	/** The parameter (none for "cqn", the request's own entity), then the segments of the reference with the key values of their filters. */
	public static String toODataTarget(String entity, String parameter, CqnReference ref, TargetSerialization serialization) {
		StringJoiner path = new StringJoiner("/");
		if (parameter != null && !"cqn".equals(parameter)) {
			path.add(parameter);
		}
		if (ref != null) {
			for (CqnReference.Segment s : ref.segments()) {
				List<String> keys = new ArrayList<>();
				s.filter().ifPresent(f -> keys(f, keys));
				path.add(keys.isEmpty() ? s.id() : s.id() + "(" + String.join(",", keys) + ")");
			}
		}
		return path.toString();
	}

	private static void keys(CqnPredicate p, List<String> keys) {
		if (p instanceof CqnConnectivePredicate c) {
			c.predicates().forEach(x -> keys(x, keys));
		} else if (p instanceof CqnComparisonPredicate c && c.operator() == CqnComparisonPredicate.Operator.EQ && c.left().isRef()
				&& c.right() instanceof CqnLiteral<?> l) {
			Object v = l.value();
			keys.add(c.left().asRef().lastSegment() + "=" + (v instanceof String s && !s.matches("[0-9a-fA-F-]{36}") ? "'" + s + "'" : v));
		}
	}
}
