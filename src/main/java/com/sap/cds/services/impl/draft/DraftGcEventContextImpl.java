/*
 * Typed event context for the draft gc event. It narrows the service to DraftService and keeps the
 * result under the key "result" in the underlying context.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.Result;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.draft.DraftGcEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.impl.EventContextDelegator;
import com.sap.cds.services.utils.ResultUtils;

public class DraftGcEventContextImpl extends EventContextDelegator implements DraftGcEventContext {

  private static final String PARAM_RESULT = "result";

  public DraftGcEventContextImpl(EventContext eventContext) {
    super(eventContext);
  }

  @Override
  public DraftService getService() {
    return (DraftService) super.getService();
  }

  @Override
  public Result getResult() {
    return (Result) get(PARAM_RESULT);
  }

  @Override
  public void setResult(Result result) {
    // The result is converted before storing, and storing it marks the event completed.
    put(PARAM_RESULT, ResultUtils.convert(result));
    setCompleted();
  }
}
