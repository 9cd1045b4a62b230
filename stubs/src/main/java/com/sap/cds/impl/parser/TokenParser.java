// Stand-in for the API this library is written against: reads CQN JSON (refs, values, xpr token lists) into tokens.
package com.sap.cds.impl.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.ElementRefImpl;
import com.sap.cds.ql.impl.StructuredTypeRefImpl;
import com.sap.cds.ql.impl.Tokens;

public final class TokenParser {

	private TokenParser() {
	}

	public static StructuredTypeRef ref(JsonNode json) {
		Map<?, ?> m = JsonParser.MAPPER.convertValue(json, Map.class);
		return new StructuredTypeRefImpl(segments((List<?>) m.get("ref")), (String) m.get("as"));
	}

	/** A predicate of a CQN token list (xpr), e.g. [{ref:[a]}, "=", {val:1}, "and", ...]. */
	public static CqnPredicate predicate(List<?> xpr) {
		List<List<Object>> ors = split(xpr, "or");
		List<CqnPredicate> or = new ArrayList<>();
		for (List<Object> part : ors) {
			List<CqnPredicate> and = new ArrayList<>();
			for (List<Object> term : split(part, "and")) {
				and.add(term(term));
			}
			or.add(CQL.and(and));
		}
		return CQL.or(or);
	}

	/** A value of a CQN token: ref, val, param, func, list, xpr or a plain word. */
	public static CqnValue value(Object token) {
		if (token instanceof Map<?, ?> m) {
			if (m.containsKey("ref")) {
				List<?> ref = (List<?>) m.get("ref");
				if (m.containsKey("param") || (ref.size() == 1 && "?".equals(ref.get(0)))) {
					return CQL.param(String.valueOf(m.containsKey("param") ? m.get("param") : "?"));
				}
				return new ElementRefImpl<>(segments(ref), (String) m.get("as"));
			} else if (m.containsKey("val")) {
				return Tokens.value(m.get("val"));
			} else if (m.containsKey("func")) {
				List<?> args = m.get("args") instanceof List<?> a ? a : List.of();
				return new Tokens.Func<>(String.valueOf(m.get("func")), args.stream().map(TokenParser::value).toList());
			} else if (m.containsKey("list")) {
				return new Tokens.ListValue(((List<?>) m.get("list")).stream().map(TokenParser::value).toList());
			} else if (m.containsKey("xpr")) {
				return predicate((List<?>) m.get("xpr"));
			}
		} else if (token instanceof List<?> l) {
			return predicate(l);
		}
		return new Tokens.Plain<>(String.valueOf(token));
	}

	private static CqnPredicate term(List<Object> t) {
		if (!t.isEmpty() && "not".equals(t.get(0))) {
			return CQL.not(term(t.subList(1, t.size())));
		}
		if (t.size() == 1) {
			CqnValue v = value(t.get(0));
			return v instanceof CqnPredicate p ? p : new Tokens.ValuePredicate(v);
		}
		if (t.size() >= 3 && "is".equals(t.get(1))) {
			boolean not = "not".equals(t.get(2));
			return CQL.comparison(value(t.get(0)), not ? Operator.IS_NOT : Operator.IS, Tokens.NULL);
		}
		if (t.size() == 3 && "in".equals(t.get(1))) {
			CqnValue list = value(t.get(2));
			return new Tokens.In(value(t.get(0)), list.isList() ? list.asList().values() : List.of(list));
		}
		if (t.size() == 3 && t.get(1) instanceof String op) {
			return CQL.comparison(value(t.get(0)), operator(op), value(t.get(2)));
		}
		throw new IllegalArgumentException("Unsupported expression " + t);
	}

	private static Operator operator(String op) {
		switch (op) {
		case "=":
		case "==":
			return Operator.EQ;
		case "!=":
		case "<>":
			return Operator.NE;
		case ">":
			return Operator.GT;
		case ">=":
			return Operator.GE;
		case "<":
			return Operator.LT;
		case "<=":
			return Operator.LE;
		default:
			throw new IllegalArgumentException("Unsupported operator " + op);
		}
	}

	private static List<List<Object>> split(List<?> tokens, String word) {
		List<List<Object>> parts = new ArrayList<>();
		List<Object> current = new ArrayList<>();
		for (Object t : tokens) {
			if (word.equals(t)) {
				parts.add(current);
				current = new ArrayList<>();
			} else {
				current.add(t);
			}
		}
		parts.add(current);
		return parts;
	}

	private static List<Segment> segments(List<?> ref) {
		List<Segment> segments = new ArrayList<>();
		for (Object s : ref) {
			if (s instanceof Map<?, ?> m) {
				Object where = m.get("where");
				segments.add(CQL.refSegment(String.valueOf(m.get("id")), where instanceof List<?> w ? predicate(w) : null));
			} else {
				segments.add(CQL.refSegment(String.valueOf(s)));
			}
		}
		return segments;
	}
}
