// Stand-in for the API this library is written against: parses a dotted element path into ref segments.
package com.sap.cds.impl.parser;

import java.util.ArrayList;
import java.util.List;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnReference.Segment;

public final class PathParser {

	private PathParser() {
	}

	public static List<Segment> segments(String path) {
		List<Segment> list = new ArrayList<>();
		for (String id : path.split("\\.")) {
			list.add(CQL.refSegment(id));
		}
		return list;
	}
}
