/*
 * Static helpers shared by the payload and rejection handlers. They build a key predicate from the
 * statement or the result, and probe the database for a row that matches those keys but not the
 * authorization condition. CQL.FALSE is returned when keys cannot be determined, and callers
 * detect it by identity comparison.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.util.DataUtils;

import java.util.Iterator;
import java.util.Map;

final class QueryAuthorizationCheckHelper {
	private QueryAuthorizationCheckHelper() {
	}

	/**
	 * Selects a constant column limited to one row, so any returned row proves a violation.
	 * Example: keyFilter ID = 5 and authFilter owner = 'u'; a stored row with ID 5 and owner 'x'
	 * matches ID = 5 AND NOT owner = 'u', so access is denied.
	 */
	static boolean checkAccessWithSelect(EventContext context, CqnPredicate keyFilter, CqnPredicate authFilter) {
		CqnSelect read = Select.from(context.getTarget())
						.columns(src -> CQL.val(1).as("FAILED"))
						.where(CQL.and(keyFilter, CQL.not(authFilter)))
						.limit(1L);

		@SuppressWarnings("unchecked")
		Iterable<Map<String, Object>> cqnValueSets = (Iterable<Map<String, Object>>) context.get("cqnValueSets");
		if(cqnValueSets != null) {
			Iterator<Map<String, Object>> iterator = cqnValueSets.iterator();
			if(iterator.hasNext()) {
				while(iterator.hasNext()) {
					Map<String, Object> valueSet = iterator.next();
					if(CdsServiceUtils.getDefaultPersistenceService(context).run(read, valueSet).rowCount() > 0L) {
						return false;
					}
				}
				return true;
			}
		}
		return CdsServiceUtils.getDefaultPersistenceService(context).run(read).rowCount() == 0L;
	}

	static CqnPredicate keyFilterFromStatement(EventContext context) {
		if (context.get("cqn") instanceof CqnFilterableStatement statement) {
			CqnAnalyzer analyzer = CqnAnalyzer.create(context.getModel());
			Map<String, Object> targetKeys = analyzer.analyze(statement).targetKeys();
			if (hasMissingKeyValues(targetKeys)) {
				return CQL.FALSE;
			}
			// Inactive draft keys yield FALSE, so callers skip the check for draft rows.
			if (DraftUtils.isDraftEnabled(context.getTarget()) && Boolean.FALSE.equals(targetKeys.get("IsActiveEntity"))) {
				return CQL.FALSE;
			}
			return CQL.matching(targetKeys);
		}
		return CQL.FALSE;
	}

	static CqnPredicate keyFilterFromResult(EventContext context, Result result) {
		// Requires a result whose first row exists and is not empty; otherwise no keys can be
		// derived.
		if ((result != null) && !result.first().filter(e -> !e.isEmpty()).isEmpty()) {
			return result.stream()
										.map(row -> {
											// Each row becomes a key match, and the matches are
											// OR-ed together. A row with incomplete keys adds
											// FALSE, which does not widen the disjunction.
											Map<String, Object> keyValues = DataUtils.keyValues(context.getTarget(), row);
											if (hasMissingKeyValues(keyValues)) {
												return CQL.FALSE;
											}
											return CQL.matching(keyValues);
										})
										.collect(CQL.withOr());
		}
		return CQL.FALSE;
	}

	private static boolean hasMissingKeyValues(Map<String, Object> targetKeys) {
		// An empty key map or any null key value counts as incomplete.
		return targetKeys.isEmpty() || targetKeys.containsValue(null);
	}
}
