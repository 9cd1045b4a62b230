// Stand-in for the API this library is written against: a service that runs CQN statements as CRUD events.
package com.sap.cds.services.cds;

import java.util.Collections;
import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.services.Service;

public interface CqnService extends Service {

	String EVENT_READ = "READ";
	String EVENT_CREATE = "CREATE";
	String EVENT_UPDATE = "UPDATE";
	String EVENT_UPSERT = "UPSERT";
	String EVENT_DELETE = "DELETE";

	Result run(CqnSelect select, Map<String, Object> namedValues);

	Result run(CqnInsert insert);

	Result run(CqnUpsert upsert);

	/** Runs the update once per value set; an empty iterable runs it once without parameters. */
	Result run(CqnUpdate update, Iterable<Map<String, Object>> valueSets);

	/** Runs the delete once per value set; an empty iterable runs it once without parameters. */
	Result run(CqnDelete delete, Iterable<Map<String, Object>> valueSets);

	default Result run(CqnSelect select) {
		return run(select, Collections.emptyMap());
	}

	default Result run(CqnUpdate update) {
		return run(update, Collections.emptyList());
	}

	default Result run(CqnDelete delete) {
		return run(delete, Collections.emptyList());
	}

}
