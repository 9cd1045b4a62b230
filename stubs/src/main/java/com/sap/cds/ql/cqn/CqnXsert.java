// Stand-in for the API this library is written against: an insert or upsert with entries.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;

public interface CqnXsert extends CqnStatement {

	List<Map<String, Object>> entries();
}
