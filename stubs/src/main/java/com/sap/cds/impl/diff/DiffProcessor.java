// Stand-in for the API this library is written against: pairs new and old rows by key, deep through associations, and reports added, removed and changed values.
package com.sap.cds.impl.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.sap.cds.ql.impl.PathImpl;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

public final class DiffProcessor implements CdsDiffProcessor {

	private record Pair(DiffFilter filter, DiffVisitor visitor) {
	}

	private final List<Pair> pairs = new ArrayList<>();
	private boolean deep;

	private DiffProcessor() {
	}

	public static DiffProcessor create() {
		return new DiffProcessor();
	}

	@Override
	public DiffProcessor forDeepTraversal() {
		deep = true;
		return this;
	}

	@Override
	public DiffProcessor add(DiffFilter filter, DiffVisitor visitor) {
		pairs.add(new Pair(filter, visitor));
		return this;
	}

	@Override
	public void process(Iterable<? extends Map<String, Object>> newData, Iterable<? extends Map<String, Object>> oldData, CdsStructuredType type) {
		pairs.forEach(p -> diff(p, PathImpl.empty(), null, type, rows(newData), rows(oldData)));
	}

	private void diff(Pair p, PathImpl parent, CdsElement assoc, CdsStructuredType type, List<Map<String, Object>> newRows,
			List<Map<String, Object>> oldRows) {
		List<String> keys = type.keyElements().filter(k -> !k.getType().isAssociation()).map(CdsElement::getName).toList();
		List<Map<String, Object>> unmatched = new ArrayList<>(oldRows);
		for (Map<String, Object> n : newRows) {
			Map<String, Object> o = unmatched.stream().filter(r -> keys.isEmpty() ? newRows.size() == 1 && oldRows.size() == 1
					: keys.stream().allMatch(k -> n.get(k) != null && Objects.equals(n.get(k), r.get(k)))).findFirst().orElse(null);
			unmatched.remove(o);
			PathImpl path = parent.append(assoc, type, n);
			if (assoc != null && !p.filter().test(path, assoc, assoc.getType())) {
				continue;
			}
			if (o == null) {
				entry(p, path, assoc, type, n, true);
			} else {
				compare(p, path, type, n, o);
			}
		}
		for (Map<String, Object> o : unmatched) {
			PathImpl path = parent.append(assoc, type, o);
			if (assoc == null || p.filter().test(path, assoc, assoc.getType())) {
				entry(p, path, assoc, type, o, false);
			}
		}
	}

	private void compare(Pair p, PathImpl path, CdsStructuredType type, Map<String, Object> n, Map<String, Object> o) {
		type.elements().forEach(e -> {
			if (e.getType().isAssociation()) {
				if (n.containsKey(e.getName()) || o.containsKey(e.getName())) {
					diff(p, path, e, target(e), rows(n.get(e.getName())), rows(o.get(e.getName())));
				}
			} else if (n.containsKey(e.getName()) && !Objects.equals(n.get(e.getName()), o.get(e.getName()))
					&& p.filter().test(path, e, e.getType())) {
				p.visitor().changed(path, e, n.get(e.getName()), o.get(e.getName()));
			}
		});
	}

	/** An added or removed row: reported, and with deep traversal its association rows too. */
	private void entry(Pair p, PathImpl path, CdsElement assoc, CdsStructuredType type, Map<String, Object> row, boolean added) {
		if (p.filter().test(path, null, type)) {
			if (added) {
				p.visitor().added(path, assoc, row);
			} else {
				p.visitor().removed(path, assoc, row);
			}
		}
		if (deep) {
			type.elements().filter(e -> e.getType().isAssociation() && row.get(e.getName()) != null).forEach(e -> {
				for (Map<String, Object> child : rows(row.get(e.getName()))) {
					PathImpl childPath = path.append(e, target(e), child);
					if (p.filter().test(childPath, e, e.getType())) {
						entry(p, childPath, e, target(e), child, added);
					}
				}
			});
		}
	}

	private static CdsStructuredType target(CdsElement association) {
		return association.getType().as(CdsAssociationType.class).getTarget();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(Object data) {
		List<Map<String, Object>> rows = new ArrayList<>();
		if (data instanceof Map<?, ?> m) {
			rows.add((Map<String, Object>) m);
		} else if (data instanceof Iterable<?> i) {
			i.forEach(r -> {
				if (r instanceof Map<?, ?> m) {
					rows.add((Map<String, Object>) m);
				}
			});
		}
		return rows;
	}
}
