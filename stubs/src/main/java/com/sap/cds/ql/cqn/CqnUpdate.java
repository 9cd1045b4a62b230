// Stand-in for the API this library is written against: an update statement with data or entries.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;

public interface CqnUpdate extends CqnFilterableStatement {

	List<Map<String, Object>> entries();

	/** The single entry (the first), or an empty map. */
	default Map<String, Object> data() {
		return entries().isEmpty() ? Map.of() : entries().get(0);
	}
}
