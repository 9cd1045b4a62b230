// Stand-in for the API this library is written against: reads a CdsModel from CSN JSON.
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEnumType.Enumeral;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class CdsModelReader {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Options of reading; the runtime hands one in, this reader needs none of its own. */
	public static class Config {
	}

	private final Map<String, Map<String, Object>> defs;
	private final boolean lenient;
	private final CdsModelImpl model = new CdsModelImpl();

	private CdsModelReader(Map<String, Map<String, Object>> defs, boolean lenient) {
		this.defs = defs;
		this.lenient = lenient;
	}

	public static CdsModel read(InputStream csn) {
		try {
			return read(new Config(), new String(csn.readAllBytes(), StandardCharsets.UTF_8), false);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** lenient: a reference to a type that the CSN does not define reads as cds.String instead of failing. */
	public static CdsModel read(Config config, String csn, boolean lenient) {
		Map<String, Object> json;
		try {
			json = csn == null || csn.isBlank() ? Map.of() : MAPPER.readValue(csn, Map.class);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot parse CSN: " + e.getMessage(), e);
		}
		Map<String, Map<String, Object>> defs = new LinkedHashMap<>();
		map(json.get("definitions")).forEach((k, v) -> defs.put(k, map(v)));
		return new CdsModelReader(defs, lenient).build();
	}

	/** The query of a view in CQN form: its source, plain columns and order by (where and joins are not read). */
	static CqnSelect select(Map<String, Object> query) {
		Map<String, Object> select = map(query.get("SELECT"));
		List<Object> from = list(map(select.get("from")).get("ref"));
		if (from.isEmpty()) {
			// A view whose source is not a plain ref, such as a join or a subquery, gets null
			// here, so query() on that entity is empty in this stub. The real model gives the
			// view's query.
			return null;
		}
		Object source = from.get(0) instanceof Map ? map(from.get(0)).get("id") : from.get(0);
		Select<StructuredType<?>> result = Select.from(String.valueOf(source));
		List<CqnSelectListItem> columns = new ArrayList<>();
		for (Object c : list(select.get("columns"))) {
			if ("*".equals(c)) {
				columns.add(CQL.star());
			} else if (map(c).get("ref") != null) {
				ElementRef<Object> ref = CQL.get(path(map(c)));
				columns.add(map(c).get("as") != null ? ref.as(String.valueOf(map(c).get("as"))) : ref);
			}
		}
		if (!columns.isEmpty()) {
			result.columns(columns);
		}
		List<CqnSortSpecification> orderBy = list(select.get("orderBy")).stream().map(CdsModelReader::map).filter(o -> o.get("ref") != null)
				.map(o -> "desc".equals(o.get("sort")) ? CQL.get(path(o)).desc() : CQL.get(path(o)).asc()).collect(Collectors.toList());
		if (!orderBy.isEmpty()) {
			result.orderBy(orderBy);
		}
		return result;
	}

	private static String path(Map<String, Object> ref) {
		return list(ref.get("ref")).stream().map(String::valueOf).collect(Collectors.joining("."));
	}

	private CdsModel build() {
		Map<CdsDefinition, Map<String, Object>> created = new LinkedHashMap<>();
		defs.forEach((name, def) -> {
			CdsDefinition d = shell(name, def);
			if (d != null) {
				model.add(d);
				created.put(d, def);
			}
		});
		created.forEach((d, def) -> {
			if (d instanceof CdsStructuredTypeImpl) {
				elements(def, (CdsStructuredTypeImpl) d);
			}
			if (d instanceof CdsEntityImpl) {
				CdsEntityImpl entity = (CdsEntityImpl) d;
				map(def.get("params")).forEach((n, p) -> entity.addParam(param(n, map(p), d.getQualifiedName())));
				map(def.get("actions")).forEach((n, a) -> {
					CdsOperationImpl op = operation(d.getQualifiedName() + "." + n, n, map(a));
					fill(op, map(a));
					entity.addOperation(op);
				});
			}
			if (d instanceof CdsOperationImpl) {
				fill((CdsOperationImpl) d, def);
			}
		});
		defs.forEach((name, def) -> {
			if (model.findDefinition(name).isEmpty() && "type".equals(def.getOrDefault("kind", "type"))) {
				model.add(type(def, name, name));
			}
		});
		return model;
	}

	private CdsDefinition shell(String name, Map<String, Object> def) {
		List<CdsAnnotation<?>> ann = annotations(def);
		switch (String.valueOf(def.getOrDefault("kind", "type"))) {
		case "service":
			return new CdsServiceImpl(ann, name, model);
		case "entity":
			Object projection = def.get("projection");
			Map<String, Object> query = projection != null ? Map.of("SELECT", projection) : map(def.get("query"));
			return new CdsEntityImpl(ann, name, Boolean.TRUE.equals(def.get("abstract")), projection != null, query.isEmpty() ? null : query);
		case "event":
			return new CdsEventImpl(ann, name);
		case "aspect":
			return new CdsStructuredTypeImpl(ann, name, CdsKind.ASPECT);
		case "type":
			return def.containsKey("elements") ? new CdsStructuredTypeImpl(ann, name, CdsKind.TYPE) : null;
		case "action":
		case "function":
			return operation(name, name.substring(name.lastIndexOf('.') + 1), def);
		default:
			return null;
		}
	}

	private CdsOperationImpl operation(String qualifiedName, String name, Map<String, Object> def) {
		return CdsOperationImpl.create(annotations(def), qualifiedName, name, "function".equals(def.get("kind")));
	}

	private void fill(CdsOperationImpl op, Map<String, Object> def) {
		map(def.get("params")).forEach((n, p) -> op.addParameter(param(n, map(p), op.getQualifiedName())));
		if (def.get("returns") != null) {
			op.setReturnType(type(map(def.get("returns")), op.getQualifiedName() + ".returns", null));
		}
	}

	private CdsParameterImpl param(String name, Map<String, Object> p, String owner) {
		return new CdsParameterImpl(annotations(p), name, type(p, owner + "." + name, null), Boolean.TRUE.equals(p.get("notNull")), defaultValue(p));
	}

	private void elements(Map<String, Object> def, CdsStructuredTypeImpl owner) {
		map(def.get("elements")).forEach((n, v) -> {
			Map<String, Object> e = map(v);
			owner.addElement(new CdsElementImpl(annotations(e), n, owner, type(e, owner.getQualifiedName() + "." + n, null),
					bool(e, "key"), bool(e, "virtual"), bool(e, "notNull"), bool(e, "localized"), defaultValue(e)));
		});
	}

	/** path names anonymous types; alias is the name of the defined type being resolved, if any. */
	private CdsType type(Map<String, Object> e, String path, String alias) {
		if (e.get("items") != null) {
			return new CdsArrayedTypeImpl(alias != null ? alias : path, type(map(e.get("items")), path, null));
		}
		if (e.get("elements") != null) {
			CdsStructuredTypeImpl struct = new CdsStructuredTypeImpl(alias != null ? annotations(e) : List.of(), alias != null ? alias : path, CdsKind.TYPE);
			elements(e, struct);
			return struct;
		}
		Object t = e.get("type");
		if (t instanceof Map) {
			return type(resolveRef(map(t)), path, alias);
		}
		String typeName = (String) t;
		if ("cds.Association".equals(typeName) || "cds.Composition".equals(typeName)) {
			List<String> keys = list(e.get("keys")).stream().map(k -> list(map(k).get("ref")).stream().map(String::valueOf)
					.collect(Collectors.joining("."))).collect(Collectors.toList());
			return new CdsAssociationTypeImpl(alias != null ? alias : typeName, String.valueOf(e.get("target")), model::getEntity,
					"cds.Composition".equals(typeName), CdsAssociationTypeImpl.cardinality(map(e.get("cardinality"))), keys, e.get("on"));
		}
		Optional<CdsBaseType> base = typeName == null ? Optional.empty() : CdsBaseType.cdsType(typeName);
		if (base.isPresent()) {
			return simple(alias != null ? alias : typeName, base.get(), e);
		}
		Map<String, Object> def = typeName == null ? null : defs.get(typeName);
		if (def == null) {
			if (!lenient && typeName != null) {
				throw new IllegalArgumentException("Unknown type '" + typeName + "' of " + path);
			}
			return simple(alias != null ? alias : typeName == null ? CdsBaseType.STRING.cdsName() : typeName, CdsBaseType.STRING, e);
		}
		Optional<CdsDefinition> defined = model.findDefinition(typeName);
		if (defined.isPresent() && defined.get() instanceof CdsStructuredType) {
			return (CdsType) defined.get();
		}
		CdsType resolved = type(def, path, alias != null ? alias : typeName);
		if (resolved instanceof CdsSimpleTypeImpl && (e.containsKey("enum") || e.containsKey("default"))) {
			Map<String, Object> merged = new LinkedHashMap<>(def);
			merged.putAll(e);
			merged.put("type", ((CdsSimpleTypeImpl) resolved).getType().cdsName());
			return simple(resolved.getQualifiedName(), ((CdsSimpleTypeImpl) resolved).getType(), merged);
		}
		return resolved;
	}

	private CdsSimpleTypeImpl simple(String name, CdsBaseType base, Map<String, Object> e) {
		if (e.get("enum") == null) {
			return new CdsSimpleTypeImpl(List.of(), name, base, defaultValue(e));
		}
		Map<String, Enumeral<Object>> enumerals = new LinkedHashMap<>();
		map(e.get("enum")).forEach((n, v) -> {
			Map<String, Object> val = map(v);
			enumerals.put(n, CdsEnumTypeImpl.enumeral(n, val.containsKey("val") ? val.get("val") : n));
		});
		return new CdsEnumTypeImpl<>(List.of(), name, base, defaultValue(e), enumerals);
	}

	/** A type reference {"ref": ["Definition", "element", ...]}: the CSN of the element it points to. */
	private Map<String, Object> resolveRef(Map<String, Object> ref) {
		List<Object> segments = list(ref.get("ref"));
		Map<String, Object> current = defs.getOrDefault(String.valueOf(segments.get(0)), Map.of());
		for (Object segment : segments.subList(1, segments.size())) {
			current = map(map(current.get("elements")).get(String.valueOf(segment)));
		}
		return current;
	}

	private static Object defaultValue(Map<String, Object> e) {
		Map<String, Object> d = map(e.get("default"));
		return d.isEmpty() ? null : d.containsKey("val") ? d.get("val") : d;
	}

	private static List<CdsAnnotation<?>> annotations(Map<String, Object> def) {
		List<CdsAnnotation<?>> result = new ArrayList<>();
		def.forEach((k, v) -> {
			if (k.startsWith("@")) {
				result.add(CdsAnnotatableImpl.CdsAnnotationImpl.annotation(k, v));
			}
		});
		return result;
	}

	private static boolean bool(Map<String, Object> e, String key) {
		return Boolean.TRUE.equals(e.get(key));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : Collections.emptyList();
	}

}
