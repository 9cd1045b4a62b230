// Stand-in for the API this library is written against: one grant of @restrict (events, roles, where condition as text and CXN).
package com.sap.cds.services.utils.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public interface Privilege {

	/** Grants with a meaning of their own. */
	enum PredefinedGrant {
		ALL("*"), WRITE("WRITE");

		private final String grant;

		PredefinedGrant(String grant) {
			this.grant = grant;
		}

		@Override
		public String toString() {
			return grant;
		}
	}

	List<String> getGrants();

	/** The roles of "to"; "any" when there are none. */
	List<String> getRoles();

	/** The where condition as written in the model, or null. */
	String getWhereCQL();

	/** The where condition as CXN JSON ({"xpr": [...]}), or null if there is none or it cannot be read. */
	String getCxnWhereCondition();

	default boolean hasWhere() {
		return getCxnWhereCondition() != null;
	}

	/** True if the privilege grants the event: "*", the event itself, or WRITE for a writing event. */
	default boolean grants(String event) {
		return getGrants().stream().anyMatch(g -> g.equals(PredefinedGrant.ALL.toString()) || g.equals(event)
				|| g.equals(PredefinedGrant.WRITE.toString()) && List.of("CREATE", "UPDATE", "UPSERT", "DELETE").contains(event));
	}

	/** A privilege of one @restrict entry: {grant, to, where}; grant defaults to "*", to to "any". */
	static Privilege create(Map<?, ?> entry) {
		List<String> grants = strings(entry.get("grant"), PredefinedGrant.ALL.toString());
		List<String> roles = strings(entry.get("to"), "any");
		Object where = entry.get("where");
		String cql = where == null ? null : where instanceof String s ? s : json(where);
		String cxn = where == null ? null : where instanceof String s ? WhereTokenizer.cxn(s) : json(where);
		return new Privilege() {
			public List<String> getGrants() { return grants; }
			public List<String> getRoles() { return roles; }
			public String getWhereCQL() { return cql; }
			public String getCxnWhereCondition() { return cxn; }
			public String toString() { return "grant " + grants + " to " + roles + (cql != null ? " where " + cql : ""); }
		};
	}

	private static List<String> strings(Object value, String fallback) {
		List<String> result = new ArrayList<>();
		if (value instanceof List<?> l) {
			l.forEach(v -> result.add(String.valueOf(v)));
		} else if (value != null) {
			result.add(String.valueOf(value));
		}
		return result.isEmpty() ? List.of(fallback) : result;
	}

	private static String json(Object value) {
		try {
			return value == null ? null : new ObjectMapper().writeValueAsString(value);
		} catch (JsonProcessingException | RuntimeException e) {
			return null;
		}
	}

	/** Reads where text (refs, $user, 'strings', numbers, true/false/null, comparisons, and/or/not, is [not] null, in (...), parentheses) into CXN tokens. */
	final class WhereTokenizer {
		private final String s;
		private int pos;

		private WhereTokenizer(String s) {
			this.s = s;
		}

		/** The CXN JSON of the text, or null if it cannot be read. */
		static String cxn(String text) {
			try {
				WhereTokenizer t = new WhereTokenizer(text);
				List<Object> tokens = t.group();
				return t.pos < text.length() || tokens.isEmpty() ? null : json(Map.of("xpr", tokens));
			} catch (RuntimeException e) {
				return null;
			}
		}

		private List<Object> group() {
			List<Object> tokens = new ArrayList<>();
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (Character.isWhitespace(c)) {
					pos++;
				} else if (c == '(') {
					pos++;
					List<Object> inner = group();
					if (pos >= s.length()) {
						throw new IllegalArgumentException("Missing ')' in " + s);
					}
					pos++;
					tokens.add(inner.contains(",") ? Map.of("list", inner.stream().filter(x -> !",".equals(x)).toList()) : Map.of("xpr", inner));
				} else if (c == ')') {
					return tokens;
				} else if (c == ',') {
					pos++;
					tokens.add(",");
				} else if (c == '\'') {
					tokens.add(Map.of("val", string()));
				} else if ("=<>!".indexOf(c) >= 0) {
					int start = pos;
					while (pos < s.length() && "=<>!".indexOf(s.charAt(pos)) >= 0) {
						pos++;
					}
					tokens.add(s.substring(start, pos));
				} else if (Character.isDigit(c)) {
					String n = word();
					tokens.add(Map.of("val", n.contains(".") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n)));
				} else if (Character.isLetter(c) || c == '$' || c == '_') {
					String w = word();
					String lower = w.toLowerCase();
					if (List.of("and", "or", "not", "is", "in").contains(lower)) {
						tokens.add(lower);
					} else if (lower.equals("null")) {
						tokens.add(!tokens.isEmpty() && List.of("is", "not").contains(tokens.get(tokens.size() - 1)) ? "null" : nullValue());
					} else if (lower.equals("true") || lower.equals("false")) {
						tokens.add(Map.of("val", Boolean.valueOf(lower)));
					} else {
						tokens.add(Map.of("ref", List.of(w.split("\\."))));
					}
				} else {
					throw new IllegalArgumentException("Unexpected '" + c + "' in " + s);
				}
			}
			return tokens;
		}

		private static Map<String, Object> nullValue() {
			Map<String, Object> val = new java.util.HashMap<>();
			val.put("val", null);
			return val;
		}

		private String word() {
			int start = pos;
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "_$.".indexOf(s.charAt(pos)) >= 0)) {
				pos++;
			}
			return s.substring(start, pos);
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			pos++;
			while (pos < s.length()) {
				char c = s.charAt(pos++);
				if (c != '\'') {
					b.append(c);
				} else if (pos < s.length() && s.charAt(pos) == '\'') {
					b.append(c);
					pos++;
				} else {
					return b.toString();
				}
			}
			throw new IllegalArgumentException("Unterminated string in " + s);
		}
	}
}
