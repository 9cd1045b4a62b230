// Stand-in for the database: runs one CQN statement on the in-memory rows of an InMemoryStore.
package com.sap.cds.stub.persistence;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.*;
import com.sap.cds.ql.impl.StructuredTypeRefImpl;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.OnConditionAnalyzer;

/**
 * Entities without a query own a table; a projection reads and writes the rows of the entity it
 * selects from, its elements mapped by name. Writes record how to undo them.
 */
public class StatementExecutor {

	private static final Set<String> AGGREGATES = Set.of("count", "countdistinct", "min", "max", "sum", "avg");

	/** A row as the entity sees it, and the table row behind it. */
	record Rec(Map<String, Object> row, Map<String, Object> base, String table) {
	}

	/** Where a value is evaluated: the entity, its row, the enclosing query's context, the rows of a group. */
	record Ctx(CdsStructuredType type, Rec rec, Ctx outer, List<Rec> group) {
		Map<String, Object> row() {
			return rec.row();
		}
	}

	/** The foreign keys of an association: fk element to referred element; reverse if the target holds them. */
	record Link(Map<String, String> keys, boolean reverse) {
	}

	private final InMemoryStore store;
	private final CdsModel model;
	private final Consumer<Runnable> undo;
	private Map<String, Object> params = Map.of();
	/** The name of the request's user ($user). */
	String user;
	private final Map<String, Map<String, String>> mappings = new HashMap<>();
	private final Map<CdsElement, Link> links = new IdentityHashMap<>();

	public StatementExecutor(InMemoryStore store, CdsModel model, Consumer<Runnable> undo) {
		this.store = store;
		this.model = model;
		this.undo = undo;
	}

	/** Runs the statement; value sets give one batch each (for update and delete), named values feed a select. */
	public Result execute(CqnStatement statement, Map<String, Object> namedValues, Iterable<Map<String, Object>> valueSets) {
		List<Map<String, Object>> sets = new ArrayList<>();
		if (valueSets != null) {
			valueSets.forEach(sets::add);
		}
		// All statements on one store run under its lock, one at a time. A database would run them
		// concurrently under its isolation level.
		synchronized (store) {
			if (statement.isSelect()) {
				params = namedValues != null ? namedValues : Map.of();
				return select(statement.asSelect(), null);
			}
			if (statement.isInsert() || statement.isUpsert()) {
				return xsert((CqnXsert) statement);
			}
			if (statement.isUpdate()) {
				return update(statement.asUpdate(), sets);
			}
			if (statement.isDelete()) {
				return delete(statement.asDelete(), sets);
			}
		}
		throw new UnsupportedOperationException("Statement not supported: " + statement);
	}

	// ---- select

	private Result select(CqnSelect q, Ctx outer) {
		CdsStructuredType type;
		List<Rec> recs;
		if (q.from().isSelect()) {
			Result inner = select(q.from().asSelect(), outer);
			type = inner.rowType();
			recs = inner.stream().map(r -> new Rec(new LinkedHashMap<String, Object>(r), null, null)).toList();
		} else {
			CdsEntity entity = target(q.ref());
			type = entity;
			recs = source(q.ref());
		}
		List<Ctx> ctxs = new ArrayList<>();
		for (Rec r : recs) {
			Ctx c = new Ctx(type, r, outer, null);
			if (test(q.where().orElse(null), c) && test(q.search().orElse(null), c)) {
				ctxs.add(c);
			}
		}
		List<CqnSelectListItem> items = q.items();
		if (!q.groupBy().isEmpty() || items.stream().anyMatch(StatementExecutor::isAggregate)) {
			ctxs = group(ctxs, q.groupBy(), type, outer).stream().filter(c -> test(q.having().orElse(null), c)).toList();
		}
		List<Map<String, Object>> rows = project(type, ctxs, items, q.excluding(), q.orderBy(), q.isDistinct(), q.top(), q.skip());
		ResultBuilder b = ResultBuilder.selectedRows(rows).rowType(type);
		if (q.hasInlineCount()) {
			b.inlineCount(lastCount);
		}
		return b.result();
	}

	/** The row count of the last projection before its limit (the inline count). */
	private long lastCount;

	private List<Ctx> group(List<Ctx> ctxs, List<CqnValue> groupBy, CdsStructuredType type, Ctx outer) {
		Map<List<Object>, List<Rec>> groups = new LinkedHashMap<>();
		for (Ctx c : ctxs) {
			List<Object> key = new ArrayList<>();
			groupBy.forEach(g -> key.add(eval(g, c)));
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(c.rec());
		}
		if (groups.isEmpty() && groupBy.isEmpty()) {
			groups.put(List.of(), List.of());
		}
		List<Ctx> result = new ArrayList<>();
		groups.values().forEach(g -> result.add(new Ctx(type, g.isEmpty() ? new Rec(Map.of(), null, null) : g.get(0), outer, g)));
		return result;
	}

	/** Select list, distinct, order by, count, limit, then the expands of the rows left. */
	private List<Map<String, Object>> project(CdsStructuredType type, List<Ctx> ctxs, List<CqnSelectListItem> items, List<String> excluding,
			List<CqnSortSpecification> orderBy, boolean distinct, long top, long skip) {
		List<CqnSelectListItem> list = items.isEmpty() ? List.of(CQL.star()) : items;
		List<Object[]> pairs = new ArrayList<>();
		Set<Map<String, Object>> seen = new LinkedHashSet<>();
		for (Ctx c : ctxs) {
			Map<String, Object> out = new LinkedHashMap<>();
			for (CqnSelectListItem item : list) {
				if (item.isStar()) {
					type.elements().filter(e -> !e.getType().isAssociation() && !e.isVirtual() && !excluding.contains(e.getName()))
							.forEach(e -> out.put(e.getName(), copy(c.row().get(e.getName()))));
				} else if (item.isValue()) {
					out.put(item.asValue().displayName(), copy(eval(item.asValue().value(), c)));
				}
			}
			if (!distinct || seen.add(out)) {
				pairs.add(new Object[] { c, out });
			}
		}
		if (!orderBy.isEmpty()) {
			Comparator<Object[]> cmp = null;
			for (CqnSortSpecification s : orderBy) {
				boolean desc = s.order() == CqnSortSpecification.Order.DESC || s.order() == CqnSortSpecification.Order.DESC_NULLS_FIRST;
				boolean nullsFirst = s.order() == CqnSortSpecification.Order.ASC || s.order() == CqnSortSpecification.Order.DESC_NULLS_FIRST;
				Comparator<Object[]> one = (a, b) -> {
					Object x = sortValue(s.value(), (Ctx) a[0], (Map<?, ?>) a[1]);
					Object y = sortValue(s.value(), (Ctx) b[0], (Map<?, ?>) b[1]);
					if (x == null || y == null) {
						return x == y ? 0 : (x == null) == nullsFirst ? -1 : 1;
					}
					int r = compare(x, y);
					return desc ? -r : r;
				};
				cmp = cmp == null ? one : cmp.thenComparing(one);
			}
			pairs.sort(cmp);
		}
		long count = pairs.size();
		int from = (int) Math.min(Math.max(skip, 0), pairs.size());
		int to = top < 0 ? pairs.size() : (int) Math.min(pairs.size(), from + top);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Object[] p : pairs.subList(from, to)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> out = (Map<String, Object>) p[1];
			for (CqnSelectListItem item : list) {
				if (item.isExpand()) {
					expand((Ctx) p[0], item.asExpand(), out);
				}
			}
			rows.add(out);
		}
		lastCount = count;
		return rows;
	}

	private Object sortValue(CqnValue v, Ctx c, Map<?, ?> out) {
		if (v.isRef() && out.containsKey(v.asRef().path())
				&& (v.asRef().size() > 1 || c.type().findElement(v.asRef().firstSegment()).isEmpty())) {
			return out.get(v.asRef().path());
		}
		return eval(v, c);
	}

	private void expand(Ctx c, CqnExpand x, Map<String, Object> out) {
		if ("*".equals(x.ref().lastSegment())) {
			c.type().associations().forEach(a -> out.put(a.getName(), expand(c, List.of(CQL.refSegment(a.getName())), x)));
		} else {
			out.put(x.displayName(), expand(c, x.ref().segments(), x));
		}
	}

	/** The rows of the path, projected by the expand's items: a row (or null) for a to-one path, else a list. */
	private Object expand(Ctx c, List<? extends CqnReference.Segment> segments, CqnExpand x) {
		List<Ctx> ctxs = path(segments, c);
		boolean single = true;
		CdsStructuredType type = c.type();
		for (CqnReference.Segment s : segments) {
			CdsElement a = type.getElement(s.id());
			single &= CdsModelUtils.isSingleValued(a.getType());
			type = a.getType().as(CdsAssociationType.class).getTarget();
		}
		List<Ctx> inner = ctxs.stream().map(t -> new Ctx(t.type(), t.rec(), c, null)).toList();
		List<Map<String, Object>> rows = project(type, inner, x.items(), List.of(), x.orderBy(), false, x.top(), x.skip());
		return single ? (rows.isEmpty() ? null : rows.get(0)) : rows;
	}

	private static boolean isAggregate(CqnSelectListItem item) {
		return item.isValue() && item.asValue().value() instanceof CqnFunc f && AGGREGATES.contains(f.func().toLowerCase(Locale.ROOT));
	}

	// ---- sources, projections, associations

	CdsEntity target(CqnStructuredTypeRef ref) {
		CdsEntity e = model.getEntity(ref.firstSegment());
		for (CqnReference.Segment s : ref.segments().subList(1, ref.size())) {
			e = e.getAssociation(s.id()).getType().as(CdsAssociationType.class).getTarget();
		}
		return e;
	}

	/** The rows a ref reaches, its segments' filters applied. */
	private List<Rec> source(CqnStructuredTypeRef ref) {
		CdsEntity e = model.getEntity(ref.firstSegment());
		List<Rec> recs = filter(e, scan(e), ref.rootSegment().filter().orElse(null));
		for (CqnReference.Segment s : ref.segments().subList(1, ref.size())) {
			CdsElement a = e.getAssociation(s.id());
			e = a.getType().as(CdsAssociationType.class).getTarget();
			Set<Map<String, Object>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
			List<Rec> next = new ArrayList<>();
			for (Rec r : recs) {
				navigate(a, r).stream().filter(t -> seen.add(t.base())).forEach(next::add);
			}
			recs = filter(e, next, s.filter().orElse(null));
		}
		return recs;
	}

	private List<Rec> filter(CdsEntity e, List<Rec> recs, CqnPredicate p) {
		return p == null ? recs : recs.stream().filter(r -> test(p, new Ctx(e, r, null, null))).toList();
	}

	/** The rows of an entity: its table, or its source's rows mapped by the projection. */
	List<Rec> scan(CdsEntity e) {
		Map<String, String> m = mapping(e);
		if (m == null) {
			return store.table(e.getQualifiedName()).stream().map(r -> new Rec(r, r, e.getQualifiedName())).toList();
		}
		CdsEntity src = source(e);
		List<Rec> result = new ArrayList<>();
		for (Rec s : scan(src)) {
			Map<String, Object> row = new LinkedHashMap<>();
			Ctx c = new Ctx(src, s, null, null);
			m.forEach((name, path) -> {
				if (e.findElement(name).map(el -> !el.getType().isAssociation()).orElse(false)
						&& !src.findElement(path).map(el -> el.getType().isAssociation()).orElse(false)) {
					row.put(name, path.contains(".") ? eval(CQL.get(path), c) : s.row().get(path));
				}
			});
			// elements the source lacks, such as IsActiveEntity of an active entity, read as their default
			e.elements().filter(el -> !m.containsKey(el.getName())).forEach(el -> el.defaultValue().ifPresent(v -> row.put(el.getName(), v)));
			result.add(new Rec(row, s.base(), s.table()));
		}
		return result;
	}

	private CdsEntity source(CdsEntity projection) {
		return model.getEntity(projection.query().get().ref().firstSegment());
	}

	/** Projection element name to source path, or null for an entity with a table. */
	private Map<String, String> mapping(CdsEntity e) {
		if (mappings.containsKey(e.getQualifiedName())) {
			return mappings.get(e.getQualifiedName());
		}
		CqnSelect q = e.query().orElse(null);
		Map<String, String> m = null;
		// An entity whose query does not select from an entity of the model counts as having a
		// table of its own. That table starts empty and fills only through writes, where a
		// database would compute the view from its query.
		if (q != null && model.findEntity(q.ref().firstSegment()).isPresent()) {
			CdsEntity src = model.getEntity(q.ref().firstSegment());
			m = new LinkedHashMap<>();
			for (CqnSelectListItem i : q.items().isEmpty() ? List.<CqnSelectListItem>of(CQL.star()) : q.items()) {
				if (i.isStar()) {
					for (CdsElement el : src.elements().toList()) {
						m.putIfAbsent(el.getName(), el.getName());
					}
				} else if (i.isRef()) {
					// Only plain element refs are mapped. A calculated element of a projection,
					// such as a function or expression in its select list, is missing from the
					// rows read here (or has its default), where a database view would compute it.
					m.put(i.asValue().alias().orElse(i.asRef().lastSegment()), i.asRef().path());
				}
			}
			q.excluding().forEach(m::remove);
		}
		mappings.put(e.getQualifiedName(), m);
		return m;
	}

	Link link(CdsElement a) {
		return links.computeIfAbsent(a, x -> {
			Map<String, String> keys = new LinkedHashMap<>();
			new OnConditionAnalyzer(a, false).getFkMapping().forEach((fk, ref) -> keys.put(fk, ref.asRef().path()));
			boolean reverse = !keys.keySet().stream().allMatch(fk -> a.getDeclaringType().findElement(fk).isPresent());
			return new Link(keys, reverse);
		});
	}

	/** The target rows of the association from the given row. */
	List<Rec> navigate(CdsElement a, Rec rec) {
		Link l = link(a);
		Map<String, Object> want = new LinkedHashMap<>();
		l.keys().forEach((fk, ref) -> {
			if (l.reverse()) {
				want.put(fk, rec.row().get(ref));
			} else {
				want.put(ref, rec.row().get(fk));
			}
		});
		if (want.isEmpty() || want.containsValue(null)) {
			return List.of();
		}
		return scan(a.getType().as(CdsAssociationType.class).getTarget()).stream()
				.filter(t -> want.entrySet().stream().allMatch(w -> equal(t.row().get(w.getKey()), w.getValue()))).toList();
	}

	// ---- insert, upsert

	private Result xsert(CqnXsert x) {
		CdsEntity e = target(x.ref());
		Map<String, Object> pathKeys = pathKeys(x.ref());
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> entry : x.entries()) {
			Map<String, Object> data = new LinkedHashMap<>(entry);
			pathKeys.forEach(data::putIfAbsent);
			Rec existing = x.isUpsert() ? byKeys(e, scan(e), data) : null;
			rows.add(existing != null ? updateRow(e, existing, data) : insert(e, data));
		}
		return ResultBuilder.insertedRows(rows).rowType(e).result();
	}

	/** The foreign keys that a path like Orders(1)/items gives its target rows. */
	private Map<String, Object> pathKeys(CqnStructuredTypeRef ref) {
		Map<String, Object> keys = new LinkedHashMap<>();
		if (ref.size() > 1) {
			CqnStructuredTypeRef parentRef = new StructuredTypeRefImpl(ref.segments().subList(0, ref.size() - 1));
			CdsEntity parent = target(parentRef);
			Link l = link(parent.getAssociation(ref.lastSegment()));
			List<Rec> parents = source(parentRef);
			if (l.reverse() && parents.size() == 1) {
				l.keys().forEach((fk, key) -> keys.put(fk, parents.get(0).row().get(key)));
			}
		}
		return keys;
	}

	private Rec byKeys(CdsEntity e, List<Rec> recs, Map<String, Object> data) {
		Set<String> keys = CdsModelUtils.concreteKeyNames(e);
		if (keys.isEmpty() || !data.keySet().containsAll(keys)) {
			return null;
		}
		return recs.stream().filter(r -> keys.stream().allMatch(k -> equal(r.row().get(k), data.get(k)))).findFirst().orElse(null);
	}

	/** Deep insert through compositions; gives the data as written, with generated keys. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> insert(CdsEntity e, Map<String, Object> entry) {
		Map<String, Object> data = new LinkedHashMap<>(entry);
		e.keyElements().filter(k -> k.getType().isSimpleType(CdsBaseType.UUID) && data.get(k.getName()) == null)
				.forEach(k -> data.put(k.getName(), UUID.randomUUID().toString()));
		Map<String, Object> flat = new LinkedHashMap<>();
		Map<CdsElement, Object> later = new LinkedHashMap<>();
		for (Map.Entry<String, Object> d : data.entrySet()) {
			CdsElement el = e.findElement(d.getKey()).orElse(null);
			if (el != null && el.isVirtual()) {
				continue; // no column holds a virtual element
			}
			if (el == null || !el.getType().isAssociation()) {
				flat.putIfAbsent(d.getKey(), value(d.getValue(), null));
			} else if (link(el).reverse()) {
				later.put(el, d.getValue());
			} else {
				Map<String, Object> target = (Map<String, Object>) d.getValue();
				if (target != null && CdsModelUtils.isCascading(CdsModelUtils.CascadeType.INSERT, el)) {
					// an association cascading the insert writes into the target row that exists with these keys
					CdsEntity te = el.getType().as(CdsAssociationType.class).getTarget();
					Rec old = el.getType().as(CdsAssociationType.class).isComposition() ? null : byKeys(te, scan(te), target);
					target = old != null ? updateRow(te, old, target) : insert(te, target);
					data.put(d.getKey(), target);
				}
				Map<String, Object> t = target;
				link(el).keys().forEach((fk, key) -> flat.put(fk, t == null ? null : t.get(key)));
			}
		}
		data.putAll(flat);
		insertFlat(e, flat);
		later.forEach((el, v) -> data.put(el.getName(), writeChildren(el, new Rec(data, null, null), v, false)));
		return data;
	}

	/** Inserts (or, when replacing, upserts and deletes the missing) children of a composition held by the target. */
	@SuppressWarnings("unchecked")
	private Object writeChildren(CdsElement el, Rec parent, Object value, boolean replace) {
		CdsAssociationType type = el.getType().as(CdsAssociationType.class);
		CdsEntity target = type.getTarget();
		if (!type.isComposition() && !CdsModelUtils.isCascading(CdsModelUtils.CascadeType.INSERT, el)) {
			return value;
		}
		List<Map<String, Object>> children = value == null ? List.of()
				: value instanceof Collection<?> c ? new ArrayList<>((Collection<Map<String, Object>>) c) : List.of((Map<String, Object>) value);
		List<Rec> existing = replace ? new ArrayList<>(navigate(el, parent)) : new ArrayList<>();
		List<Map<String, Object>> written = new ArrayList<>();
		for (Map<String, Object> child : children) {
			Map<String, Object> c = new LinkedHashMap<>(child);
			link(el).keys().forEach((fk, key) -> c.put(fk, parent.row().get(key)));
			Rec old = replace ? byKeys(target, existing, c) : null;
			if (old != null) {
				existing.remove(old);
				written.add(updateRow(target, old, c));
			} else {
				written.add(insert(target, c));
			}
		}
		existing.forEach(r -> deleteRow(target, r));
		return value instanceof Collection<?> || value == null ? written : written.get(0);
	}

	private void insertFlat(CdsEntity e, Map<String, Object> values) {
		if (mapping(e) != null) {
			insertFlat(source(e), toSource(e, values));
			return;
		}
		Map<String, Object> row = new LinkedHashMap<>();
		e.elements().filter(el -> !el.getType().isAssociation())
				.forEach(el -> el.defaultValue().ifPresent(v -> row.put(el.getName(), v)));
		row.putAll(values);
		List<Map<String, Object>> table = store.table(e.getQualifiedName());
		// Only key elements are checked for duplicates. An entity without keys, or a row that
		// lacks one of its keys, is never rejected, and unique indexes that a database would
		// enforce are not checked at all.
		if (byKeys(e, table.stream().map(r -> new Rec(r, r, null)).toList(), row) != null) {
			throw new ServiceException(CdsErrorStatuses.UNIQUE_CONSTRAINT_VIOLATED, CdsErrorStatuses.UNIQUE_CONSTRAINT_VIOLATED.getDescription(),
					e.getQualifiedName());
		}
		table.add(row);
		undo.accept(() -> table.removeIf(r -> r == row));
	}

	private Map<String, Object> toSource(CdsEntity e, Map<String, Object> values) {
		Map<String, String> m = mapping(e);
		Map<String, Object> result = new LinkedHashMap<>();
		values.forEach((k, v) -> {
			String p = m.get(k);
			if (p != null && !p.contains(".")) {
				result.put(p, v);
			}
		});
		return result;
	}

	/** The base table's names of a projection's values. */
	private Map<String, Object> toBase(CdsEntity e, Map<String, Object> values) {
		while (mapping(e) != null) {
			values = toSource(e, values);
			e = source(e);
		}
		return values;
	}

	// ---- update

	private Result update(CqnUpdate u, List<Map<String, Object>> valueSets) {
		CdsEntity e = target(u.ref());
		List<Map<String, Object>> entries = u.entries().isEmpty() ? List.of(Map.of()) : u.entries();
		List<Map<String, Object>> rows = new ArrayList<>();
		int batches = valueSets.isEmpty() ? entries.size() : valueSets.size();
		long[] counts = new long[batches];
		for (int i = 0; i < batches; i++) {
			Map<String, Object> data = valueSets.isEmpty() ? entries.get(i) : entries.get(0);
			params = valueSets.isEmpty() ? Map.of() : valueSets.get(i);
			Set<String> keys = CdsModelUtils.concreteKeyNames(e);
			boolean byKey = !keys.isEmpty() && data.keySet().containsAll(keys);
			Map<String, Object> written = null;
			for (Rec r : filter(e, source(u.ref()), u.where().orElse(null))) {
				if (!byKey || keys.stream().allMatch(k -> equal(r.row().get(k), value(data.get(k), null)))) {
					counts[i]++;
					written = updateRow(e, r, data);
				}
			}
			if (written != null) {
				rows.add(written);
			}
		}
		return ResultBuilder.updatedRows(counts, rows).rowType(e).result();
	}

	/** Writes the data into the row: values, foreign keys of to-one data, and the children of compositions. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> updateRow(CdsEntity e, Rec rec, Map<String, Object> data) {
		Ctx c = new Ctx(e, rec, null, null);
		Map<String, Object> flat = new LinkedHashMap<>();
		Map<CdsElement, Object> later = new LinkedHashMap<>();
		Map<String, Object> result = new LinkedHashMap<>(data);
		for (Map.Entry<String, Object> d : data.entrySet()) {
			CdsElement el = e.findElement(d.getKey()).orElse(null);
			if (el != null && el.isVirtual()) {
				continue;
			}
			if (el == null || !el.getType().isAssociation()) {
				flat.put(d.getKey(), value(d.getValue(), c));
			} else if (link(el).reverse()) {
				later.put(el, d.getValue());
			} else {
				Map<String, Object> target = d.getValue() == null ? null : new LinkedHashMap<>((Map<String, Object>) d.getValue());
				boolean deep = target != null && CdsModelUtils.isCascading(CdsModelUtils.CascadeType.UPDATE, el);
				if (deep) {
					// to-one data without keys updates the target row that the row refers to
					link(el).keys().forEach((fk, key) -> target.putIfAbsent(key, rec.row().get(fk)));
				}
				link(el).keys().forEach((fk, key) -> flat.put(fk, target == null ? null : target.get(key)));
				if (deep) {
					CdsEntity t = el.getType().as(CdsAssociationType.class).getTarget();
					Rec old = byKeys(t, scan(t), target);
					result.put(d.getKey(), old != null ? updateRow(t, old, target) : insert(t, target));
				}
			}
		}
		result.putAll(flat);
		Map<String, Object> base = rec.base();
		Map<String, Object> before = new LinkedHashMap<>(base);
		base.putAll(toBase(e, flat));
		rec.row().putAll(flat);
		undo.accept(() -> {
			base.clear();
			base.putAll(before);
		});
		later.forEach((el, v) -> result.put(el.getName(), writeChildren(el, rec, v, true)));
		return result;
	}

	// ---- delete

	private Result delete(CqnDelete d, List<Map<String, Object>> valueSets) {
		CdsEntity e = target(d.ref());
		int batches = Math.max(1, valueSets.size());
		long[] counts = new long[batches];
		for (int i = 0; i < batches; i++) {
			params = valueSets.isEmpty() ? Map.of() : valueSets.get(i);
			for (Rec r : filter(e, source(d.ref()), d.where().orElse(null))) {
				counts[i]++;
				deleteRow(e, r);
			}
		}
		return ResultBuilder.deletedRows(counts).rowType(e).result();
	}

	/** Deletes the row and, first, the rows of its compositions (and cascading associations). */
	private void deleteRow(CdsEntity e, Rec rec) {
		e.associations().filter(a -> CdsModelUtils.isCascading(CdsModelUtils.CascadeType.DELETE, a)).forEach(a -> {
			CdsEntity t = a.getType().as(CdsAssociationType.class).getTarget();
			navigate(a, rec).forEach(child -> deleteRow(t, child));
		});
		List<Map<String, Object>> table = store.table(rec.table());
		for (int i = 0; i < table.size(); i++) {
			if (table.get(i) == rec.base()) {
				int index = i;
				table.remove(i);
				undo.accept(() -> table.add(Math.min(index, table.size()), rec.base()));
				return;
			}
		}
	}

	// ---- values and predicates

	private Object value(Object v, Ctx c) {
		return v instanceof CqnValue cv ? eval(cv, c) : v;
	}

	private boolean test(CqnPredicate p, Ctx c) {
		return p == null || Boolean.TRUE.equals(eval(p, c));
	}

	/** The value of a token; predicates give true, false or null (unknown). */
	Object eval(CqnToken t, Ctx c) {
		if (t instanceof CqnElementRef ref) {
			return ref(ref, c);
		}
		if (t instanceof CqnLiteral<?> l) {
			return l.value();
		}
		if (t instanceof CqnParameter p) {
			return params.get(p.name());
		}
		if (t instanceof CqnNullValue) {
			return null;
		}
		if (t instanceof CqnComparisonPredicate cp) {
			Object l = eval(cp.left(), c), r = eval(cp.right(), c);
			switch (cp.operator()) {
			case IS:
				return Objects.equals(l, r) || (l != null && r != null && compare(l, r) == 0);
			case IS_NOT:
				return !(Objects.equals(l, r) || (l != null && r != null && compare(l, r) == 0));
			default:
				if (l == null || r == null) {
					return null;
				}
				int x = compare(l, r);
				return switch (cp.operator()) {
				case EQ -> x == 0;
				case NE -> x != 0;
				case GT -> x > 0;
				case GE -> x >= 0;
				case LT -> x < 0;
				default -> x <= 0;
				};
			}
		}
		if (t instanceof CqnConnectivePredicate cp) {
			boolean and = cp.operator() == CqnConnectivePredicate.Operator.AND;
			Boolean result = and;
			for (CqnPredicate p : cp.predicates()) {
				Boolean b = (Boolean) eval(p, c);
				if (b == null) {
					result = null;
				} else if (b != and) {
					return b;
				}
			}
			return result;
		}
		if (t instanceof CqnNegation n) {
			Boolean b = (Boolean) eval(n.predicate(), c);
			return b == null ? null : !b;
		}
		if (t instanceof CqnInPredicate in) {
			Object v = eval(in.value(), c);
			// A null value or a null candidate never matches, and no match gives false rather than
			// SQL's unknown. So NOT x IN (1, 2) keeps a row whose x is null, where SQL would drop
			// it.
			for (CqnValue candidate : in.values()) {
				if (equal(v, eval(candidate, c))) {
					return true;
				}
			}
			return false;
		}
		if (t instanceof CqnListValue list) {
			List<Object> values = new ArrayList<>();
			list.values().forEach(v -> values.add(eval(v, c)));
			return values;
		}
		if (t instanceof CqnBetweenPredicate b) {
			Object v = eval(b.value(), c), lo = eval(b.low(), c), hi = eval(b.high(), c);
			return v == null || lo == null || hi == null ? null : compare(v, lo) >= 0 && compare(v, hi) <= 0;
		}
		if (t instanceof CqnContainmentTest ct) {
			Object v = eval(ct.value(), c), term = eval(ct.term(), c);
			if (v == null || term == null) {
				return null;
			}
			String s = v.toString(), x = term.toString();
			if (ct.caseInsensitive()) {
				s = s.toLowerCase(Locale.ROOT);
				x = x.toLowerCase(Locale.ROOT);
			}
			return switch (ct.position()) {
			case START -> s.startsWith(x);
			case END -> s.endsWith(x);
			default -> s.contains(x);
			};
		}
		if (t instanceof CqnExistsSubquery ex) {
			return !select(ex.subquery(), c).list().isEmpty();
		}
		if (t instanceof CqnMatchPredicate m) {
			List<Ctx> targets = path(m.ref().segments(), c);
			CqnPredicate p = m.predicate().orElse(null);
			return m.quantifier() == CqnMatchPredicate.Quantifier.ANY ? targets.stream().anyMatch(x -> test(p, x))
					: targets.stream().allMatch(x -> test(p, x));
		}
		if (t instanceof CqnSearchTermPredicate s) {
			String term = s.searchTerm().toLowerCase(Locale.ROOT);
			// A row matches when any of its string elements contains the whole term, ignoring
			// case. The library's search also honours @cds.search, which this ignores.
			return c.type().elements().filter(e -> e.getType().isSimpleType(CdsBaseType.STRING))
					.map(e -> c.row().get(e.getName())).anyMatch(v -> v != null && v.toString().toLowerCase(Locale.ROOT).contains(term));
		}
		if (t instanceof CqnFunc f) {
			return func(f, c);
		}
		if (t instanceof CqnArithmeticExpression a) {
			Object l = eval(a.left(), c), r = eval(a.right(), c);
			if (l == null || r == null) {
				return null;
			}
			BigDecimal x = decimal(l), y = decimal(r);
			BigDecimal z = switch (a.operator()) {
			case ADD -> x.add(y);
			case SUB -> x.subtract(y);
			case MUL -> x.multiply(y);
			// Integer operands divide exactly. For 7 / 2, DECIMAL64 gives 3.5, whose scale
			// survives stripping, so number() returns the BigDecimal 3.5 where many databases
			// truncate integer division to 3. Dividing by zero throws ArithmeticException.
			default -> x.divide(y, MathContext.DECIMAL64);
			};
			return number(z, l, r);
		}
		if (t instanceof CqnArithmeticNegation n) {
			Object v = eval(n.value(), c);
			return v == null ? null : number(decimal(v).negate(), v, v);
		}
		if (t instanceof CqnSelectListValue slv) {
			return eval(slv.value(), c);
		}
		if (t instanceof com.sap.cds.ql.impl.Tokens.ValuePredicate vp) {
			return eval(vp.value(), c);
		}
		if (t instanceof CqnExpression x) {
			return caseWhen(words(x.subtokens()), new int[] { 0 }, c);
		}
		throw new UnsupportedOperationException("Not supported by the in-memory database: " + t.toJson());
	}

	/** Plain words split apart, values kept: the tokens of an expression such as CASE WHEN a IS NULL THEN null ELSE b END. */
	private static List<Object> words(List<CqnToken> tokens) {
		List<Object> words = new ArrayList<>();
		for (CqnToken t : tokens) {
			if (t instanceof CqnPlain p) {
				words.addAll(List.of(p.plain().trim().split("\\s+")));
			} else {
				words.add(t);
			}
		}
		return words;
	}

	/** Evaluates CASE (WHEN condition THEN value)+ ELSE value END; conditions are comparisons joined by AND. */
	private Object caseWhen(List<Object> w, int[] i, Ctx c) {
		if (!"CASE".equalsIgnoreCase(String.valueOf(w.get(i[0]++)))) {
			throw new UnsupportedOperationException("Expression not supported by the in-memory database: " + w);
		}
		Object result = null;
		boolean found = false;
		while ("WHEN".equalsIgnoreCase(String.valueOf(w.get(i[0])))) {
			i[0]++;
			boolean condition = true;
			do {
				Object l = word(w.get(i[0]++), c);
				String op = String.valueOf(w.get(i[0]++)).toUpperCase(Locale.ROOT);
				if (op.equals("IS")) {
					boolean not = "NOT".equalsIgnoreCase(String.valueOf(w.get(i[0])));
					i[0] += not ? 2 : 1;
					condition &= (l == null) != not;
				} else {
					Object r = word(w.get(i[0]++), c);
					int x = l == null || r == null ? Integer.MIN_VALUE : compare(l, r);
					condition &= x != Integer.MIN_VALUE && switch (op) {
					case "=" -> x == 0;
					case ">" -> x > 0;
					case "<" -> x < 0;
					case ">=" -> x >= 0;
					case "<=" -> x <= 0;
					default -> x != 0;
					};
				}
			} while ("AND".equalsIgnoreCase(String.valueOf(w.get(i[0]))) && i[0]++ > 0);
			i[0]++; // THEN
			Object v = word(w.get(i[0]++), c);
			if (condition && !found) {
				result = v;
				found = true;
			}
		}
		if ("ELSE".equalsIgnoreCase(String.valueOf(w.get(i[0])))) {
			i[0]++;
			Object v = word(w.get(i[0]++), c);
			result = found ? result : v;
		}
		i[0]++; // END
		return result;
	}

	private Object word(Object w, Ctx c) {
		if (w instanceof CqnToken t) {
			return eval(t, c);
		}
		String s = w.toString();
		return switch (s.toLowerCase(Locale.ROOT)) {
		case "null" -> null;
		case "true" -> true;
		case "false" -> false;
		default -> s.startsWith("'") ? s.substring(1, s.length() - 1) : new BigDecimal(s);
		};
	}

	/** The rows that a path of associations reaches from the context's row. */
	private List<Ctx> path(List<? extends CqnReference.Segment> segments, Ctx c) {
		List<Ctx> current = List.of(c);
		for (CqnReference.Segment s : segments) {
			List<Ctx> next = new ArrayList<>();
			for (Ctx x : current) {
				CdsElement a = x.type().getAssociation(s.id());
				CdsEntity target = a.getType().as(CdsAssociationType.class).getTarget();
				for (Rec r : navigate(a, x.rec())) {
					Ctx n = new Ctx(target, r, c.outer(), null);
					if (s.filter().isEmpty() || test(s.filter().get(), n)) {
						next.add(n);
					}
				}
			}
			current = next;
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	private Object ref(CqnElementRef ref, Ctx c) {
		List<? extends CqnReference.Segment> segs = ref.segments();
		if ("$outer".equals(segs.get(0).id())) {
			return c.outer() == null ? null : ref(CQL.get(segs.subList(1, segs.size())), c.outer());
		}
		if (segs.get(0).id().equals("$user") && segs.size() == 1) {
			return user;
		}
		// Variables other than a bare $user, such as $now or $user.tenant, read as null here,
		// while the library supplies their values.
		if (segs.get(0).id().startsWith("$")) {
			return null;
		}
		CdsElement assoc = c.type() == null || segs.size() > 1 ? null : c.type().findAssociation(ref.path()).orElse(null);
		if (assoc != null && !link(assoc).reverse()) {
			// a managed association gives the keys it refers to
			Map<String, Object> keys = new LinkedHashMap<>();
			link(assoc).keys().forEach((fk, key) -> keys.put(key, c.row().get(fk)));
			return keys.containsValue(null) ? null : keys;
		}
		if (c.type() == null || segs.size() == 1) {
			return c.row().get(ref.path());
		}
		Ctx x = c;
		for (int i = 0; i < segs.size() - 1; i++) {
			CdsElement el = x.type().findElement(segs.get(i).id()).orElse(null);
			if (el == null) {
				return c.row().get(ref.path());
			}
			if (el.getType().isStructured()) {
				Object v = x.row().get(el.getName());
				for (int j = i + 1; j < segs.size() && v instanceof Map<?, ?> m; j++) {
					v = m.get(segs.get(j).id());
				}
				return v;
			}
			List<Ctx> next = path(segs.subList(i, i + 1), x);
			if (next.isEmpty()) {
				return null;
			}
			x = next.get(0);
		}
		return x.row().get(ref.lastSegment());
	}

	private Object func(CqnFunc f, Ctx c) {
		String name = f.func().toLowerCase(Locale.ROOT);
		if (AGGREGATES.contains(name)) {
			List<Object> values = new ArrayList<>();
			for (Rec r : c.group() == null ? List.of(c.rec()) : c.group()) {
				Ctx x = new Ctx(c.type(), r, c.outer(), null);
				values.add(f.args().isEmpty() ? 1 : eval(f.args().get(0), x));
			}
			values.removeIf(Objects::isNull);
			switch (name) {
			case "count":
				return (long) values.size();
			case "countdistinct":
				return (long) new LinkedHashSet<>(values).size();
			case "min":
				return values.stream().min(StatementExecutor::compare).orElse(null);
			case "max":
				return values.stream().max(StatementExecutor::compare).orElse(null);
			default:
				BigDecimal sum = values.stream().map(StatementExecutor::decimal).reduce(BigDecimal.ZERO, BigDecimal::add);
				// With no non-null values, sum gives 0 here, where SQL's SUM gives null. avg gives
				// null in that case, and otherwise divides with DECIMAL64 precision.
				return "sum".equals(name) ? sum : values.isEmpty() ? null : sum.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64);
			}
		}
		List<Object> args = new ArrayList<>();
		f.args().forEach(a -> args.add(eval(a, c)));
		switch (name) {
		case "tolower":
		case "lower":
			return args.get(0) == null ? null : args.get(0).toString().toLowerCase(Locale.ROOT);
		case "toupper":
		case "upper":
			return args.get(0) == null ? null : args.get(0).toString().toUpperCase(Locale.ROOT);
		case "length":
			return args.get(0) == null ? null : args.get(0).toString().length();
		case "concat":
			return args.contains(null) ? null : String.join("", args.stream().map(Object::toString).toList());
		case "coalesce":
			return args.stream().filter(Objects::nonNull).findFirst().orElse(null);
		case "contains":
		case "startswith":
		case "endswith":
			if (args.get(0) == null || args.get(1) == null) {
				return null;
			}
			String s = args.get(0).toString(), x = args.get(1).toString();
			return name.equals("contains") ? s.contains(x) : name.equals("startswith") ? s.startsWith(x) : s.endsWith(x);
		default:
			throw new UnsupportedOperationException("Function not supported by the in-memory database: " + f.func());
		}
	}

	// ---- comparison

	static boolean equal(Object a, Object b) {
		return a != null && b != null && compare(a, b) == 0;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		// A number against text that is not a number falls back to comparing their text: 10
		// against "abc" compares "10" with "abc" and comes out lower. Values of two different
		// non-numeric classes are also compared as text, where a database would convert them or
		// reject the comparison.
		if (a instanceof Number || b instanceof Number) {
			try {
				return decimal(a).compareTo(decimal(b));
			} catch (NumberFormatException e) {
				return a.toString().compareTo(b.toString());
			}
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static BigDecimal decimal(Object o) {
		return o instanceof BigDecimal d ? d : new BigDecimal(o.toString());
	}

	/** The result in the type of the operands: integers stay integers, doubles doubles. */
	private static Object number(BigDecimal z, Object l, Object r) {
		if (l instanceof BigDecimal || r instanceof BigDecimal) {
			return z;
		}
		if (l instanceof Double || r instanceof Double || l instanceof Float || r instanceof Float) {
			return z.doubleValue();
		}
		if (z.scale() > 0 && z.stripTrailingZeros().scale() > 0) {
			return z;
		}
		return l instanceof Long || r instanceof Long ? (Object) z.longValue() : (Object) z.intValue();
	}

	@SuppressWarnings("unchecked")
	private static Object copy(Object v) {
		if (v instanceof Map<?, ?> m) {
			Map<String, Object> r = new LinkedHashMap<>();
			m.forEach((k, x) -> r.put((String) k, copy(x)));
			return r;
		}
		return v instanceof List<?> l ? new ArrayList<>(l.stream().map(StatementExecutor::copy).toList()) : v;
	}
}
