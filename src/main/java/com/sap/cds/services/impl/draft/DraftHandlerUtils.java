package com.sap.cds.services.impl.draft;

import java.util.List;

import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.services.EventContext;

/**
 * Helpers shared by the draft handlers.
 */
public class DraftHandlerUtils {

	private DraftHandlerUtils() {
	}

	/** An empty result that fits the event's statement: no rows selected, or zero rows written. */
	public static Result buildNoOpResult(EventContext context) {
		Object cqn = context.get("cqn");
		if (cqn instanceof CqnStatement s && !s.isSelect()) {
			if (s.isInsert() || s.isUpsert()) {
				return ResultBuilder.insertedRows(List.of()).result();
			}
			return s.isUpdate() ? ResultBuilder.updatedRows(new long[] { 0 }, List.of()).result() : ResultBuilder.deletedRows(0).result();
		}
		return ResultBuilder.selectedRows(List.of()).result();
	}

	/** The draft persistence mode of cds.drafts.persistence: "joint" or "split". */
	public static String getDraftPersistenceMode(EventContext context) {
		return context.getCdsRuntime().getEnvironment().getCdsProperties().getDrafts().getPersistence();
	}
}
