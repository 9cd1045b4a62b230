// Stand-in for the API this library is written against: copies statements and their tokens through a Modifier.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.List;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.*;

public final class ExpressionVisitor {

	private ExpressionVisitor() {
	}

	@SuppressWarnings("unchecked")
	public static <S extends CqnStatement> S copy(S statement, Modifier m) {
		CqnStructuredTypeRef ref;
		if (statement instanceof CqnSelect s) {
			return (S) copySelect(s, m);
		} else if (statement instanceof CqnInsert || statement instanceof CqnUpsert) {
			ref = m.ref(statement.ref());
			XsertBuilder<?> x = (XsertBuilder<?>) (statement instanceof CqnInsert ? XsertBuilder.insert(ref) : XsertBuilder.upsert(ref));
			x.entries(m.entries(((CqnXsert) statement).entries()));
			x.hints(statement.hints());
			return (S) x;
		} else if (statement instanceof CqnUpdate u) {
			UpdateBuilder<StructuredType<?>> c = new UpdateBuilder<>(m.ref(u.ref()), null);
			c.entries(m.entries(u.entries()));
			c.where(where(u.where().orElse(null), m));
			c.hints(u.hints());
			return (S) c;
		} else if (statement instanceof CqnDelete d) {
			DeleteBuilder<StructuredType<?>> c = new DeleteBuilder<>(m.ref(d.ref()), null);
			c.where(where(d.where().orElse(null), m));
			c.hints(d.hints());
			return (S) c;
		}
		throw new IllegalArgumentException("Unsupported statement " + statement);
	}

	private static CqnPredicate where(CqnPredicate where, Modifier m) {
		return m.where(where == null ? null : predicate(copy(where, m)));
	}

	public static SelectBuilder<StructuredType<?>> copySelect(CqnSelect s, Modifier m) {
		SelectBuilder<StructuredType<?>> c = SelectBuilder.copyShallow(s);
		c.from(s.from().isRef() ? m.ref(s.from().asRef()) : copySelect(s.from().asSelect(), m));
		List<CqnSelectListItem> items = new ArrayList<>();
		List<CqnSelectListItem> source = s.items().isEmpty() ? List.of(CQL.star()) : s.items();
		for (CqnSelectListItem i : source) {
			if (i.isStar()) {
				items.addAll(m.selectAll());
			} else {
				items.add(copy(i, m));
			}
		}
		c.columns(m.items(items));
		c.where(where(s.where().orElse(null), m));
		c.search(s.search().map(p -> m.search(predicate(copy(p, m)))).orElse(null));
		c.groupBy(m.groupBy(new ArrayList<>(s.groupBy().stream().map(v -> copy(v, m)).toList())));
		c.having(s.having().map(p -> m.having(predicate(copy(p, m)))).orElse(null));
		c.orderBy(m.orderBy(new ArrayList<>(s.orderBy().stream().map(o -> copy(o, m)).toList())));
		c.limit(m.top(s.top()), m.skip(s.skip()));
		c.inlineCount(m.inlineCount(s.hasInlineCount()));
		return c;
	}

	public static CqnSelectListItem copy(CqnSelectListItem item, Modifier m) {
		if (item.isExpand()) {
			return m.expand(item.asExpand());
		}
		if (item.isInline()) {
			return m.inline(item.asInline());
		}
		if (item.isValue()) {
			CqnSelectListValue slv = item.asValue();
			Value<?> v = value(copy(slv.value(), m));
			// an unaliased ref that the modifier replaced keeps the name of the column
			boolean replaced = slv.value().isRef() && !(v.isRef() && v.asRef().path().equals(slv.value().asRef().path()));
			return m.selectListValue(v, slv.alias().orElse(replaced ? slv.displayName() : null));
		}
		return item;
	}

	public static CqnSortSpecification copy(CqnSortSpecification sort, Modifier m) {
		return new Tokens.Sort(copy(sort.value(), m), sort.order());
	}

	public static StructuredTypeRef copy(CqnStructuredTypeRef ref, Modifier m) {
		CqnStructuredTypeRef r = m.ref(ref);
		return r instanceof StructuredTypeRef s ? s : new StructuredTypeRefImpl(r.segments(), r.alias().orElse(null));
	}

	public static CqnPredicate copy(CqnPredicate p, Modifier m) {
		return (CqnPredicate) copy((CqnValue) p, m);
	}

	/** Copies a value or predicate; nested subqueries are kept. */
	public static CqnValue copy(CqnValue v, Modifier m) {
		if (v instanceof CqnElementRef r) {
			return m.ref(r);
		} else if (v instanceof CqnLiteral<?> l) {
			return m.literal(l);
		} else if (v instanceof CqnParameter p) {
			return m.parameter(p);
		} else if (v instanceof CqnFunc f) {
			return m.function(f.func(), f.args().stream().<Value<?>>map(a -> value(copy(a, m))).toList());
		} else if (v instanceof CqnListValue l) {
			return new Tokens.ListValue(l.values().stream().map(a -> copy(a, m)).toList());
		} else if (v instanceof CqnArithmeticExpression a) {
			return new Tokens.Arithmetic<>(copy(a.left(), m), a.operator(), copy(a.right(), m));
		} else if (v instanceof CqnArithmeticNegation n) {
			return new Tokens.Negative<>(copy(n.value(), m));
		} else if (v instanceof CqnComparisonPredicate c) {
			return m.comparison(value(copy(c.left(), m)), c.operator(), value(copy(c.right(), m)));
		} else if (v instanceof CqnConnectivePredicate c) {
			return m.connective(c.operator(), c.predicates().stream().map(p -> copy(p, m)).toList());
		} else if (v instanceof CqnNegation n) {
			return m.negation(predicate(copy(n.predicate(), m)));
		} else if (v instanceof CqnInPredicate in) {
			return m.in(value(copy(in.value(), m)), in.values().stream().map(a -> copy(a, m)).toList());
		} else if (v instanceof CqnBetweenPredicate b) {
			return new Tokens.Between(copy(b.value(), m), copy(b.low(), m), copy(b.high(), m));
		} else if (v instanceof CqnContainmentTest t) {
			return new Tokens.Containment(t.position(), copy(t.value(), m), copy(t.term(), m), t.caseInsensitive());
		} else if (v instanceof CqnMatchPredicate mp) {
			return m.match(copy(mp.ref(), m), mp.predicate().map(p -> predicate(copy(p, m))).orElse(null), mp.quantifier());
		} else if (v instanceof CqnExistsSubquery e) {
			return m.exists(e.subquery());
		} else if (v instanceof Tokens.ValuePredicate vp) {
			return new Tokens.ValuePredicate(copy(vp.value(), m));
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	static Value<?> value(CqnValue v) {
		return v instanceof Value<?> val ? val : (v instanceof CqnPredicate p ? new Tokens.ValuePredicate(p) : new Tokens.Aliased<>(v, null));
	}

	static Predicate predicate(CqnPredicate p) {
		return p == null ? null : CQL.predicate(p);
	}
}
