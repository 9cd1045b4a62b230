/*
 * Typed view over a generic event context for upsert events. The upsert statement and the result
 * are held as entries under fixed keys, and the getters cast them back to their typed forms.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.impl.EventContextDelegator;
import com.sap.cds.services.utils.ResultUtils;

import java.util.Map;

/** An {@code EventContext} which is specific for the events of a {@link CqnService}. */
public class CdsUpsertEventContextImpl extends EventContextDelegator
    implements CdsUpsertEventContext {

  public CdsUpsertEventContextImpl(EventContext delegate) {
    super(delegate);
  }

  private static final String PARAM_CQN = "cqn";

  private static final String PARAM_RESULT = "result";

  @Override
  public CqnService getService() {
    // Throws ClassCastException if the underlying service is not a CqnService.
    return (CqnService) super.getService();
  }

  @Override
  public CqnUpsert getCqn() {
    return (CqnUpsert) get(PARAM_CQN);
  }

  public void setCqn(CqnUpsert cqn) {
    put(PARAM_CQN, cqn);
  }

  @Override
  public Result getResult() {
    return (Result) get(PARAM_RESULT);
  }

  @Override
  public void setResult(Iterable<? extends Map<String, ?>> result) {
    // The result is normalized to a Result before storing so that getResult's cast holds. Storing
    // it also marks the event as completed.
    put(PARAM_RESULT, ResultUtils.convert(result));
    setCompleted();
  }
}
