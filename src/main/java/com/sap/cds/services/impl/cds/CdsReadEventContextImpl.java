/*
 * Typed view over a generic event context for read events. The select statement, its named
 * parameter values and the result are kept as entries under fixed keys. Each getter casts its
 * entry back, so it returns null if the matching setter was never called. Setting the result also
 * completes the event.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.impl.EventContextDelegator;
import com.sap.cds.services.utils.ResultUtils;

import java.util.Map;

/** An {@code EventContext} which is specific for the events of a {@link CqnService}. */
public class CdsReadEventContextImpl extends EventContextDelegator implements CdsReadEventContext {

  public CdsReadEventContextImpl(EventContext delegate) {
    super(delegate);
  }

  private static final String PARAM_CQN = "cqn";

  private static final String PARAM_CQN_NAMED_VALUES = "cqnNamedValues";

  private static final String PARAM_RESULT = "result";

  @Override
  public CqnService getService() {
    return (CqnService) super.getService();
  }

  @Override
  public CqnSelect getCqn() {
    // Handlers such as the implicit sorting handler replace this statement through setCqn. Later
    // handlers then read the modified copy.
    return (CqnSelect) get(PARAM_CQN);
  }

  @Override
  public void setCqn(CqnSelect cqn) {
    put(PARAM_CQN, cqn);
  }

  @Override
  public Map<String, Object> getCqnNamedValues() {
    // Unchecked cast: whatever map was stored under "cqnNamedValues" is returned without checking
    // its entry types.
    return (Map<String, Object>) get(PARAM_CQN_NAMED_VALUES);
  }

  public void setCqnNamedValues(Map<String, Object> namedValues) {
    put(PARAM_CQN_NAMED_VALUES, namedValues);
  }

  @Override
  public Result getResult() {
    return (Result) get(PARAM_RESULT);
  }

  @Override
  public void setResult(Iterable<? extends Map<String, ?>> result) {
    // ResultUtils.convert turns any Iterable of maps into a Result, so getResult can cast safely.
    // Calling setCompleted afterwards marks the event as completed.
    put(PARAM_RESULT, ResultUtils.convert(result));
    setCompleted();
  }
}
