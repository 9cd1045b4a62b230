// Stand-in for the API this library is written against: helpers on data maps (paths, key values).
package com.sap.cds.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sap.cds.reflect.CdsStructuredType;

public final class DataUtils {

	private DataUtils() {
	}

	/** Puts the value under the dotted path, creating nested maps on the way. */
	@SuppressWarnings("unchecked")
	public static void resolvePathAndAdd(Map<String, Object> data, String path, Object value) {
		String[] parts = path.split("\\.");
		Map<String, Object> current = data;
		for (int i = 0; i < parts.length - 1; i++) {
			current = (Map<String, Object>) current.computeIfAbsent(parts[i], k -> new LinkedHashMap<String, Object>());
		}
		current.put(parts[parts.length - 1], value);
	}

	/** The values of the type's concrete key elements found in the data. */
	public static Map<String, Object> keyValues(CdsStructuredType type, Map<String, ?> data) {
		Map<String, Object> keys = new LinkedHashMap<>();
		CdsModelUtils.concreteKeyNames(type).forEach(k -> {
			if (data.containsKey(k)) {
				keys.put(k, data.get(k));
			}
		});
		return keys;
	}

	public static Object getOrDefault(Map<String, ?> data, String key, Object defaultValue) {
		Object v = data == null ? null : data.get(key);
		return v != null ? v : defaultValue;
	}
}
