// Stand-in for the API this library is written against: a map of element names to values, as data of entities and events.
package com.sap.cds;

import com.sap.cds.impl.RowImpl;

import java.util.Map;

public interface CdsData extends Map<String, Object> {

	static CdsData create() {
		return new RowImpl();
	}

	/** The value at a dot-separated path through nested maps, or null. */
	@SuppressWarnings("unchecked")
	default <T> T getPath(String path) {
		Object current = this;
		for (String segment : path.split("\\.")) {
			if (!(current instanceof Map)) {
				return null;
			}
			current = ((Map<String, Object>) current).get(segment);
		}
		return (T) current;
	}

	default String toJson() {
		return RowImpl.json(this);
	}

}
