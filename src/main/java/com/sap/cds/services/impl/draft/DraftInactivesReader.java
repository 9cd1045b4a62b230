/*
 * Reads inactive draft rows through the event's draft service. allInactives rewrites a select so
 * that its ref and where clause are replaced by the given remaining ones. It then reads either as
 * the current user or, when the draft admin data comes from the active entity, through
 * draftsOfAllUsers. That path runs the read as a privileged user that keeps the caller's name.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.request.RequestContext;

import java.util.HashMap;
import java.util.Map;

class DraftInactivesReader {

  private final EventContext context;

  public static DraftInactivesReader create(EventContext context) {
    return new DraftInactivesReader(context);
  }

  private DraftInactivesReader(EventContext context) {
    this.context = context;
  }

  public Result allInactives(
      CqnSelect select,
      Map<String, Object> cqnNamedValues,
      CqnPredicate remainingWhere,
      CqnStructuredTypeRef remainingRef,
      boolean draftAdminFromActive) {
    // The copy swaps in remainingRef and remainingWhere in place of the original ref and where
    // clause; other clauses carry over unchanged.
    CqnSelect sanitized = CQL.copy(select, new InactiveSanitizer(remainingWhere, remainingRef));

    if (draftAdminFromActive) {
      return draftsOfAllUsers(sanitized, cqnNamedValues);
    } else {
      return DraftServiceImpl.downcast(context.getService()).readDraft(sanitized, cqnNamedValues);
    }
  }

  public Result draftsOfAllUsers(CqnSelect select) {
    // Uses an empty map when the select has no named values to bind.
    return draftsOfAllUsers(select, new HashMap<>(0));
  }

  public Result draftsOfAllUsers(CqnSelect select, Map<String, Object> cqnNamedValues) {
    return context
        .getCdsRuntime()
        .requestContext()
        .privilegedUser()
        .modifyUser(u -> u.setName(context.getUserInfo().getName()))
        .run((RequestContext requestContext) -> DraftServiceImpl.downcast(context.getService()).readDraft(select, cqnNamedValues));
  }

  /**
   * Ignores the incoming ref and where clause and always substitutes the ones given to the
   * constructor, even if they are null.
   */
  private static class InactiveSanitizer implements Modifier {

    private final CqnPredicate remainingWhere;
    private final CqnStructuredTypeRef remainingRef;

    public InactiveSanitizer(CqnPredicate remainingWhere, CqnStructuredTypeRef remainingRef) {
      this.remainingWhere = remainingWhere;
      this.remainingRef = remainingRef;
    }

    @Override
    public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
      return remainingRef;
    }

    @Override
    public CqnPredicate where(Predicate where) {
      return remainingWhere;
    }
  }
}
