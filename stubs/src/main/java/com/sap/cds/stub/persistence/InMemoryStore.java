// Stand-in for the database: the in-memory tables, one list of rows per entity without a query.
package com.sap.cds.stub.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryStore {

	private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();

	/** The rows of the entity's table, created empty on first use. */
	public synchronized List<Map<String, Object>> table(String entity) {
		return tables.computeIfAbsent(entity, k -> new ArrayList<>());
	}
}
