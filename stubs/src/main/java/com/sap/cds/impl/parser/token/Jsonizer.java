// Stand-in for the API this library is written against: writes data and CQN tokens as JSON.
package com.sap.cds.impl.parser.token;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.ql.cqn.*;
import com.sap.cds.ql.impl.Tokens;

public final class Jsonizer {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Jsonizer() {
	}

	/** JSON of data (maps, lists, scalars) or of a CQN token. */
	public static String json(Object data) {
		try {
			return MAPPER.writeValueAsString(tree(data));
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Plain maps, lists and scalars for data and tokens (CQN form). */
	public static Object tree(Object o) {
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean) {
			return o;
		}
		if (o instanceof Map<?, ?> m) {
			Map<String, Object> r = new LinkedHashMap<>();
			m.forEach((k, v) -> r.put(String.valueOf(k), tree(v)));
			return r;
		}
		if (o instanceof Iterable<?> i) {
			List<Object> r = new ArrayList<>();
			i.forEach(v -> r.add(tree(v)));
			return r;
		}
		if (o instanceof CqnToken t) {
			return token(t);
		}
		if (o instanceof byte[] b) {
			return java.util.Base64.getEncoder().encodeToString(b);
		}
		return o.toString();
	}

	private static Object token(CqnToken t) {
		Map<String, Object> r = new LinkedHashMap<>();
		if (t instanceof CqnStatement s) {
			Map<String, Object> body = new LinkedHashMap<>();
			String kind = s.isSelect() ? "SELECT" : s.isInsert() ? "INSERT" : s.isUpsert() ? "UPSERT" : s.isUpdate() ? "UPDATE" : "DELETE";
			if (s instanceof CqnSelect sel) {
				body.put("from", tree(sel.from()));
				putList(body, "columns", sel.items());
				putList(body, "excluding", sel.excluding());
				sel.where().ifPresent(w -> body.put("where", tree(w)));
				sel.search().ifPresent(w -> body.put("search", tree(w)));
				putList(body, "groupBy", sel.groupBy());
				sel.having().ifPresent(w -> body.put("having", tree(w)));
				putList(body, "orderBy", sel.orderBy());
				if (sel.hasLimit()) {
					body.put("limit", Map.of("rows", Map.of("val", sel.top()), "offset", Map.of("val", sel.skip())));
				}
				if (sel.hasInlineCount()) {
					body.put("count", true);
				}
			} else {
				body.put(s.isSelect() || s.isDelete() ? "from" : s.isUpdate() ? "entity" : "into", tree(s.ref()));
				if (s instanceof CqnXsert x) {
					body.put("entries", tree(x.entries()));
				} else if (s instanceof CqnUpdate u) {
					body.put("data", tree(u.data()));
				}
				if (s instanceof CqnFilterableStatement f) {
					f.where().ifPresent(w -> body.put("where", tree(w)));
				}
			}
			r.put(kind, body);
		} else if (t instanceof CqnReference ref) {
			List<Object> segs = new ArrayList<>();
			for (CqnReference.Segment seg : ref.segments()) {
				segs.add(seg.filter().isPresent() ? Map.of("id", seg.id(), "where", tree(seg.filter().get())) : seg.id());
			}
			r.put("ref", segs);
			ref.alias().ifPresent(a -> r.put("as", a));
		} else if (t instanceof CqnLiteral<?> l) {
			r.put("val", tree(l.value()));
		} else if (t instanceof CqnNullValue) {
			r.put("val", null);
		} else if (t instanceof CqnParameter p) {
			r.put("ref", List.of("?"));
			r.put("param", p.name());
		} else if (t instanceof CqnPlain p) {
			return p.plain();
		} else if (t instanceof CqnListValue l) {
			r.put("list", tree(l.values()));
		} else if (t instanceof CqnFunc f) {
			r.put("func", f.func());
			r.put("args", tree(f.args()));
		} else if (t instanceof CqnArithmeticExpression a) {
			r.put("xpr", List.of(tree(a.left()), a.operator().symbol, tree(a.right())));
		} else if (t instanceof CqnArithmeticNegation n) {
			r.put("xpr", List.of("-", tree(n.value())));
		} else if (t instanceof CqnExpression x) {
			r.put("xpr", tree(x.subtokens()));
		} else if (t instanceof CqnComparisonPredicate c) {
			return List.of(tree(c.left()), c.operator().symbol, tree(c.right()));
		} else if (t instanceof CqnConnectivePredicate c) {
			List<Object> xpr = new ArrayList<>();
			for (CqnPredicate p : c.predicates()) {
				if (!xpr.isEmpty()) {
					xpr.add(c.operator().name().toLowerCase());
				}
				xpr.add(Map.of("xpr", tree(p)));
			}
			return xpr;
		} else if (t instanceof CqnNegation n) {
			return List.of("not", Map.of("xpr", tree(n.predicate())));
		} else if (t instanceof CqnInPredicate in) {
			return List.of(tree(in.value()), "in", Map.of("list", tree(in.values())));
		} else if (t instanceof CqnBetweenPredicate b) {
			return List.of(tree(b.value()), "between", tree(b.low()), "and", tree(b.high()));
		} else if (t instanceof CqnContainmentTest c) {
			r.put("func", c.position() == CqnContainmentTest.Position.START ? "startswith"
					: c.position() == CqnContainmentTest.Position.END ? "endswith" : "contains");
			r.put("args", List.of(tree(c.value()), tree(c.term())));
		} else if (t instanceof CqnExistsSubquery e) {
			return List.of("exists", tree(e.subquery()));
		} else if (t instanceof CqnMatchPredicate m) {
			r.put("func", m.quantifier() == CqnMatchPredicate.Quantifier.ANY ? "anyMatch" : "allMatch");
			r.put("ref", tree(m.ref()));
			m.predicate().ifPresent(p -> r.put("where", tree(p)));
		} else if (t instanceof CqnSearchTermPredicate s) {
			r.put("search", s.searchTerm());
		} else if (t instanceof CqnPassThroughSearchPredicate s) {
			r.put("search", s.searchString());
		} else if (t instanceof CqnSortSpecification s) {
			Object v = tree(s.value());
			if (v instanceof Map<?, ?> vm) {
				vm.forEach((k, val) -> r.put(String.valueOf(k), val));
			} else {
				r.put("xpr", v);
			}
			r.put("sort", s.order() == CqnSortSpecification.Order.ASC || s.order() == CqnSortSpecification.Order.ASC_NULLS_LAST ? "asc" : "desc");
		} else if (t instanceof CqnExpand e) {
			r.putAll(castMap(tree(e.ref())));
			e.alias().ifPresent(a -> r.put("as", a));
			r.put("expand", tree(e.items()));
			putList(r, "orderBy", e.orderBy());
		} else if (t instanceof CqnInline i) {
			r.putAll(castMap(tree(i.ref())));
			r.put("inline", tree(i.items()));
		} else if (t instanceof CqnStar) {
			return "*";
		} else if (t instanceof CqnSelectListValue v) {
			Object val = tree(v.value());
			if (val instanceof Map<?, ?> vm) {
				r.putAll(castMap(vm));
			} else {
				r.put("xpr", val);
			}
			v.alias().ifPresent(a -> r.put("as", a));
		} else if (t instanceof Tokens.ValuePredicate vp) {
			return tree(vp.value());
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object o) {
		return (Map<String, Object>) o;
	}

	private static void putList(Map<String, Object> body, String key, List<?> list) {
		if (!list.isEmpty()) {
			body.put(key, tree(list));
		}
	}
}
