// Stand-in for the API this library is written against: typed view of the garbage collection event of a draft service.
package com.sap.cds.services.draft;

import com.sap.cds.Result;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("DRAFT_GC")
public interface DraftGcEventContext extends EventContext {

	static DraftGcEventContext create() {
		return EventContext.create(DraftGcEventContext.class, null);
	}

	@Override
	DraftService getService();

	Result getResult();

	void setResult(Result result);

}
