package com.sap.cds.services.impl.cds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for checks that evaluate constraints on the stored rows of the written entries.
 */
public class ConstraintAssertionHandler {

	private ConstraintAssertionHandler() {
	}

	/** Adds the key values of the entry to the list, if the entry holds a value for every key. */
	public static void addKeysTo(Set<String> keyNames, Map<String, Object> entry, List<Map<String, Object>> keyValues) {
		Map<String, Object> keys = new HashMap<>(keyNames.size());
		for (String keyName : keyNames) {
			Object value = entry.get(keyName);
			if (value == null) {
				return;
			}
			keys.put(keyName, value);
		}
		if (!keys.isEmpty()) {
			keyValues.add(keys);
		}
	}
}
