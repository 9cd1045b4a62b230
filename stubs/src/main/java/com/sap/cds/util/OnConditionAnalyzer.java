// Stand-in for the API this library is written against: reads the foreign keys of an association from its keys or on condition.
package com.sap.cds.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.impl.CdsAssociationTypeImpl;

public class OnConditionAnalyzer {

	private final Map<String, CqnValue> fkMapping = new LinkedHashMap<>();

	/**
	 * The mapping of foreign key element (on the side that holds it) to a ref of the key it refers to:
	 * author_ID to ID for a managed association author, parent_ID to ID for a backlink "items.parent = $self".
	 */
	public OnConditionAnalyzer(CdsElement association, boolean reverse) {
		CdsAssociationType type = association.getType().as(CdsAssociationType.class);
		String name = association.getName();
		Object on = type instanceof CdsAssociationTypeImpl impl ? impl.getOnConditionJson() : null;
		if (on == null) {
			type.keys().forEach(k -> fkMapping.put(name + "_" + k.replace('.', '_'), CQL.get(k)));
		} else if (on instanceof List<?> tokens) {
			for (int i = 0; i + 2 < tokens.size(); i++) {
				if ("=".equals(tokens.get(i + 1))) {
					List<String> left = ref(tokens.get(i));
					List<String> right = ref(tokens.get(i + 2));
					if (left != null && right != null) {
						if (!left.get(0).equals(name)) {
							List<String> t = left;
							left = right;
							right = t;
						}
						map(type, name, left, right);
					}
				}
			}
		}
	}

	/** left is the target side (starts with the association name), right the source side. */
	private void map(CdsAssociationType type, String name, List<String> left, List<String> right) {
		if (!left.get(0).equals(name)) {
			return;
		}
		List<String> target = left.subList(1, left.size());
		List<String> source = right.get(0).equals("$self") ? right.subList(1, right.size()) : right;
		if (source.isEmpty()) {
			// backlink: the target's managed association to this entity holds the foreign keys
			String backlink = String.join("_", target);
			type.getTarget().findElement(backlink).filter(e -> e.getType().isAssociation()).ifPresent(e -> e.getType()
					.as(CdsAssociationType.class).keys().forEach(k -> fkMapping.put(backlink + "_" + k.replace('.', '_'), CQL.get(k))));
		} else if (type.getTarget().findElement(String.join("_", target)).map(e -> e.isKey()).orElse(false)
				|| !type.getTarget().findElement(String.join("_", target)).isPresent()) {
			// forward: the source element holds the value of the target's key
			fkMapping.put(String.join("_", source), CQL.get(String.join(".", target)));
		} else {
			// the target element holds the value of the source element
			fkMapping.put(String.join("_", target), CQL.get(String.join(".", source)));
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> ref(Object token) {
		if (token instanceof Map<?, ?> m && m.get("ref") instanceof List<?> ref) {
			return ref.stream().map(String::valueOf).toList();
		}
		return null;
	}

	public Map<String, CqnValue> getFkMapping() {
		return fkMapping;
	}

	/** The values of the referred keys, taken from the foreign key elements of the data. */
	public Map<String, Object> getFkValues(Map<String, Object> data) {
		Map<String, Object> values = new LinkedHashMap<>();
		fkMapping.forEach((fk, ref) -> {
			if (data.containsKey(fk)) {
				values.put(ref.asRef().lastSegment(), data.get(fk));
			}
		});
		return values;
	}
}
