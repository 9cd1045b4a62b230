/*
 * Typed view over a generic event context for create events. The insert statement and the result
 * are stored as entries under fixed keys through the inherited get/put, and the getters cast them
 * back to their typed forms.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.impl.EventContextDelegator;
import com.sap.cds.services.utils.ResultUtils;

import java.util.Map;

/** An {@code EventContext} which is specific for the events of a {@link CqnService}. */
public class CdsCreateEventContextImpl extends EventContextDelegator implements CdsCreateEventContext {

  public CdsCreateEventContextImpl(EventContext delegate) {
    super(delegate);
  }

  @Override
  public CqnService getService() {
    // The cast assumes the delegate's service is a CqnService; any other service type throws
    // ClassCastException here.
    return (CqnService) super.getService();
  }

  /**
   * The same "cqn" and "result" keys are used by the read and upsert contexts.
   */
  private static final String PARAM_CQN = "cqn";

  private static final String PARAM_RESULT = "result";

  @Override
  public CqnInsert getCqn() {
    return (CqnInsert) get(PARAM_CQN);
  }

  public void setCqn(CqnInsert cqn) {
    put(PARAM_CQN, cqn);
  }

  @Override
  public Result getResult() {
    return (Result) get(PARAM_RESULT);
  }

  @Override
  public void setResult(Iterable<? extends Map<String, ?>> result) {
    // Converting before storing keeps the Result cast in getResult valid for any Iterable of maps.
    // Setting a result also marks the event as completed.
    put(PARAM_RESULT, ResultUtils.convert(result));
    setCompleted();
  }
}
