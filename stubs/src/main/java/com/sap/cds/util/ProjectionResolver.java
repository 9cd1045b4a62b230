// Stand-in for the API this library is written against: resolves statements on projections to statements on the projected entities.
package com.sap.cds.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ElementRefImpl;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.StructuredTypeRefImpl;
import com.sap.cds.ql.impl.Tokens;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

/**
 * Resolves one projection level at a time while the condition accepts the result: a projection
 * "select from Source { a, b as c }" (plain element refs, optionally star, no where) is replaced by
 * its source, and element names are mapped (c to b). Other projections are left to the statement's
 * executor.
 */
public final class ProjectionResolver<T extends CqnStatement> {

	private final CdsModel model;
	private T statement;
	private BiPredicate<? super T, ? super T> condition = (p, n) -> true;
	/** Per resolved level: projection element name to source element name. */
	private final List<Map<String, String>> levels = new ArrayList<>();

	private ProjectionResolver(CdsModel model, T statement) {
		this.model = model;
		this.statement = statement;
	}

	public static <T extends CqnStatement> ProjectionResolver<T> create(CdsModel model, T statement) {
		return new ProjectionResolver<>(model, statement);
	}

	/** Decides whether a resolution of parent into node is taken. */
	public ProjectionResolver<T> condition(BiPredicate<? super T, ? super T> condition) {
		this.condition = condition;
		return this;
	}

	public ProjectionResolver<T> resolveAll() {
		while (true) {
			CdsEntity entity = model.findEntity(statement.ref().firstSegment()).orElse(null);
			Map<String, String> mapping = entity == null ? null : mapping(entity);
			// a path on through an element that the source lacks is left to the executor
			if (mapping == null || statement.ref().size() > 1 && !mapping.containsKey(statement.ref().segments().get(1).id())) {
				return this;
			}
			String source = entity.query().get().ref().firstSegment();
			T node = resolve(statement, entity, source, mapping);
			if (!condition.test(statement, node)) {
				return this;
			}
			statement = node;
			levels.add(0, mapping);
		}
	}

	public T getResolvedStatement() {
		return statement;
	}

	/** Rows of a write are renamed back to the projection's element names. */
	public Result transform(Result result) {
		if (levels.isEmpty() || statement.isSelect() || statement.isDelete()) {
			return result;
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Row row : result.list()) {
			Map<String, Object> r = new LinkedHashMap<>(row);
			for (Map<String, String> m : levels) {
				r = rename(r, inverse(m));
			}
			rows.add(r);
		}
		if (statement.isUpdate()) {
			long[] counts = new long[result.batchCount()];
			for (int i = 0; i < counts.length; i++) {
				counts[i] = result.rowCount(i);
			}
			return ResultBuilder.updatedRows(counts, rows).result();
		}
		return ResultBuilder.insertedRows(rows).result();
	}

	/** The name mapping of a simple projection, or null if the entity is none. */
	private Map<String, String> mapping(CdsEntity entity) {
		CqnSelect q = entity.query().orElse(null);
		if (q == null || !q.from().isRef() || q.from().asRef().size() != 1 || q.where().isPresent()) {
			return null;
		}
		CdsEntity source = model.findEntity(q.ref().firstSegment()).orElse(null);
		if (source == null) {
			return null;
		}
		Map<String, String> mapping = new LinkedHashMap<>();
		List<CqnSelectListItem> items = q.items().isEmpty() ? List.of(CQL.star()) : q.items();
		for (CqnSelectListItem item : items) {
			if (item.isStar()) {
				source.elements().forEach(e -> mapping.putIfAbsent(e.getName(), e.getName()));
			} else if (item.isValue() && item.asValue().value().isRef() && item.asValue().value().asRef().size() == 1) {
				String name = item.asValue().value().asRef().lastSegment();
				mapping.put(item.asValue().alias().orElse(name), name);
			} else {
				return null;
			}
		}
		q.excluding().forEach(mapping::remove);
		return mapping;
	}

	@SuppressWarnings("unchecked")
	private T resolve(T stmt, CdsEntity entity, String source, Map<String, String> mapping) {
		boolean renames = mapping.entrySet().stream().anyMatch(e -> !e.getKey().equals(e.getValue()));
		CqnStatement s = stmt;
		if (stmt instanceof CqnSelect select && renames) {
			// keep the projection's names as aliases of renamed elements
			SelectBuilder<?> copy = SelectBuilder.copyShallow(select);
			List<CqnSelectListItem> items = new ArrayList<>();
			if (select.items().isEmpty()) {
				entity.elements().filter(e -> !e.getType().isAssociation()).map(CdsElement::getName)
						.filter(mapping::containsKey).forEach(n -> items.add(new Tokens.SelectListValue(CQL.get(n), n)));
			}
			for (CqnSelectListItem i : select.items()) {
				if (i.isValue() && i.asValue().value().isRef() && i.asValue().alias().isEmpty()) {
					items.add(new Tokens.SelectListValue(i.asValue().value(), i.asValue().value().asRef().path()));
				} else {
					items.add(i);
				}
			}
			copy.columns(items);
			s = copy;
		}
		return (T) CQL.copy(s, new Modifier() {
			@Override
			public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
				List<Segment> segments = new ArrayList<>(ref.segments());
				Segment root = segments.get(0);
				if (root.id().equals(entity.getQualifiedName())) {
					segments.set(0, CQL.refSegment(source, root.filter().map(f -> CQL.copy(f, this)).orElse(null)));
				} else if (mapping.containsKey(root.id())) {
					segments.set(0, CQL.refSegment(mapping.get(root.id()), root.filter().orElse(null)));
				}
				return new StructuredTypeRefImpl(segments, ref.alias().orElse(null));
			}

			@Override
			public CqnValue ref(CqnElementRef ref) {
				String first = ref.firstSegment();
				if (!mapping.containsKey(first) || mapping.get(first).equals(first)) {
					return ref;
				}
				List<Segment> segments = new ArrayList<>(ref.segments());
				segments.set(0, CQL.refSegment(mapping.get(first), segments.get(0).filter().orElse(null)));
				return new ElementRefImpl<>(segments, ref.alias().orElse(null));
			}

			@Override
			public List<CqnSelectListItem> selectAll() {
				return List.of(CQL.star());
			}

			@Override
			public List<Map<String, Object>> entries(List<Map<String, Object>> entries) {
				return entries.stream().map(e -> rename(e, mapping)).toList();
			}
		});
	}

	private static Map<String, Object> rename(Map<String, Object> data, Map<String, String> mapping) {
		Map<String, Object> r = new LinkedHashMap<>();
		data.forEach((k, v) -> r.put(mapping.getOrDefault(k, k), v));
		return r;
	}

	private static Map<String, String> inverse(Map<String, String> mapping) {
		Map<String, String> r = new LinkedHashMap<>();
		mapping.forEach((k, v) -> r.put(v, k));
		return r;
	}
}
