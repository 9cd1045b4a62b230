// Stand-in for the API this library is written against: an application service whose draft-enabled entities have draft events.
package com.sap.cds.services.draft;

import java.util.Collections;
import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.services.cds.ApplicationService;

public interface DraftService extends ApplicationService {

	String EVENT_DRAFT_NEW = "DRAFT_NEW";
	String EVENT_DRAFT_PATCH = "DRAFT_PATCH";
	String EVENT_DRAFT_CANCEL = "DRAFT_CANCEL";
	String EVENT_DRAFT_CREATE = "DRAFT_CREATE";
	String EVENT_DRAFT_ACTIVATE = "draftActivate";

	/** Creates a new draft (DRAFT_NEW). */
	Result newDraft(CqnInsert insert);

	/** Changes drafts (DRAFT_PATCH). */
	Result patchDraft(CqnUpdate update);

	/** Deletes drafts (DRAFT_CANCEL), once per value set. */
	Result cancelDraft(CqnDelete delete, Iterable<Map<String, Object>> valueSets);

	default Result cancelDraft(CqnDelete delete) {
		return cancelDraft(delete, Collections.emptyList());
	}

	/** Activates the selected drafts (draftActivate). */
	Result saveDraft(CqnSelect select);

	/** Reads inactive (draft) rows. */
	Result readDraft(CqnSelect select);

	/** Deletes drafts older than the configured deletion timeout. */
	Result gcDrafts();

}
