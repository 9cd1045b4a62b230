/*
 * Handles the active-entity side of draft-enabled services and their persistence. Before writes it
 * strips draft metadata and IsActiveEntity from payloads. After writes it marks the returned rows
 * as active rows without drafts. Before ACTIVE_READ, UPDATE and DELETE it rewrites the statement
 * through CqnAdapter so it runs against active data, optionally guarded by draft locks. Deletes
 * work in two phases sharing the "relatedDraftUuids" context entry:
 * selectRelatedDraftsBeforeDelete collects draft UUIDs of the matching active rows, and
 * deleteRelatedDrafts cancels those drafts and adds their row counts to the delete result.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.CdsData;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.draft.ActiveReadEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.draft.Drafts;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.model.CqnUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@ServiceName(value = "*", type = DraftService.class)
public class ActiveHandler implements EventHandler {

  /**
   * Element names removed from incoming payloads; both the DraftAdministrativeData association and
   * its foreign key are listed, so neither can be supplied by a client.
   */
  private static final Set<String> DRAFT_META_FIELDS =
      Set.of(
          "HasDraftEntity",
          "HasActiveEntity",
          "SiblingEntity",
          "DraftAdministrativeData",
          "DraftAdministrativeData_DraftUUID");

  /**
   * Runs at a very early order (-10300) for all writes on a draft service, including DRAFT_NEW and
   * DRAFT_PATCH. The processor matches elements by name against the target's structure and removes
   * every match.
   */
  @Before(event = {"CREATE", "UPSERT", "UPDATE", "DRAFT_NEW", "DRAFT_PATCH"})
  @HandlerOrder(-10300)
  protected void clearDraftFields(EventContext context, List<CdsData> entries) {
    CdsDataProcessor.create()
        .addConverter(
            (p, e, t) -> DRAFT_META_FIELDS.contains(e.getName()),
            (p, e, v) -> CdsDataProcessor.Converter.REMOVE)
        .process(entries, context.getTarget());
  }


  /**
   * IsActiveEntity is stripped only for CREATE, UPSERT and UPDATE, at a later order (11200) than
   * clearDraftFields; DRAFT_NEW and DRAFT_PATCH payloads keep it.
   */
  @Before(event = {"CREATE", "UPSERT", "UPDATE"})
  @HandlerOrder(11200)
  protected void clearIsActiveEntity(EventContext context) {
    CdsDataProcessor.create()
      .addConverter((p, e, t) -> e.getName().equals("IsActiveEntity"), (p, e, v) -> CdsDataProcessor.Converter.REMOVE)
      .process(CdsServiceUtils.getEntities(context), context.getTarget());
  }
  
  /**
   * Applies the same cleanup when data reaches a persistence service directly, but only for
   * draft-enabled targets whose qualified name does not end in "_drafts", so draft tables keep
   * their metadata columns.
   */
  @Before(
      service = "*",
      serviceType = PersistenceService.class,
      event = {"CREATE", "UPSERT", "UPDATE"})
  @HandlerOrder(-10300)
  protected void clearDraftFieldsOnPersistenceService(
      EventContext context, List<CdsData> entries) {
    if (DraftUtils.isDraftEnabled(context.getTarget())
        && !context.getTarget().getQualifiedName().endsWith("_drafts")) {
      clearDraftFields(context, entries);
    }
  }

  /**
   * Walks the write result deeply and sets three flags on every row of each draft-enabled entity;
   * a created row comes back with IsActiveEntity=true, HasActiveEntity=false and
   * HasDraftEntity=false.
   */
  @After(event = {"CREATE", "UPSERT", "UPDATE"})
  @HandlerOrder(-11000)
  protected void addActiveDraftFields(EventContext context) {
    List<?> result = CdsServiceUtils.getResult(context).list();
    CdsModelUtils.visitDeep(
      context.getTarget(),
      (List) result,
      (p, data, e) -> {
        if (DraftUtils.isDraftEnabled(p)) {
          data.forEach(
            m -> {
              m.put("IsActiveEntity", true);
              m.put("HasActiveEntity", false);
              m.put("HasDraftEntity", false);
            });
        }
      });
  }

  /**
   * ACTIVE_READ is always adapted; UPDATE and DELETE only when the target is draft-enabled. Writes
   * get the locking constraint first, then the adapter rewrites the path. A null statement from
   * the adapter (for example a path asking for IsActiveEntity=false) or a split-mode write that
   * hits a locked draft completes the event with a no-op result instead of running it.
   */
  @Before(event = {"ACTIVE_READ", "UPDATE", "DELETE"})
  @HandlerOrder(11300)
  protected void adaptForActiveExecution(EventContext context) {
    if (context.getEvent().equals("ACTIVE_READ")
        || DraftUtils.isDraftEnabled(context.getTarget())) {
      CqnStatement statement = (CqnStatement) context.get("cqn");

      // Locking constraints are added only to writes; reads are not filtered by draft existence.
      if (!statement.isSelect()) {
        statement = addLockingConstraints(statement, context);
      }

      statement = CqnAdapter.create(context).adaptForActiveExecution(statement);

      if (statement == null
          || (!statement.isSelect() && isTargetingLocked(statement, context))) {
        context.put("result", DraftHandlerUtils.buildNoOpResult(context));
        context.setCompleted();
      } else {
        context.put("cqn", statement);
      }
    }
  }

  /**
   * Order 11301 places this just after adaptForActiveExecution, so getCqn() returns the already
   * rewritten delete; the collected UUIDs are kept in the context for deleteRelatedDrafts.
   */
  @Before
  @HandlerOrder(11301)
  protected void selectRelatedDraftsBeforeDelete(CdsDeleteEventContext context) {
    if (DraftUtils.isDraftEnabled(context.getTarget())) {
      context.put("relatedDraftUuids", selectRelatedDraftUuids(context.getCqn(), context));
    }
  }

  /**
   * Executes the adapted ACTIVE_READ statement with its named values on the default persistence
   * service.
   */
  @On
  @HandlerOrder(11000)
  protected Result defaultRead(ActiveReadEventContext context) {
    return CdsServiceUtils.getDefaultPersistenceService(context)
        .run(context.getCqn(), context.getCqnNamedValues());
  }

  /**
   * Only runs when the active delete removed at least one row. Draft cancellation runs in a
   * privileged-user request context.
   */
  @After
  protected void deleteRelatedDrafts(CdsDeleteEventContext context) {
    if (DraftUtils.isDraftEnabled(context.getTarget()) && context.getResult().rowCount() > 0) {
      DraftService service = (DraftService) context.getService();
      @SuppressWarnings("unchecked")
      List<List<?>> draftKeysToDelete = (List<List<?>>) context.get("relatedDraftUuids");
      // The entry is cleared right after reading so later handlers of the same context do not see
      // the list.
      context.put("relatedDraftUuids", null);
      Result deletedDrafts =
          context.getCdsRuntime().requestContext().privilegedUser().run(
           requestContext -> {
              // A null list means the delete had no where clause or filter; then the original
              // statement and value sets are passed to cancelDraft unchanged.
              if (draftKeysToDelete != null) {
                long[] rowCount =
                    draftKeysToDelete.stream()
                        .mapToLong(
                            item ->
                                item.isEmpty()
                                    ? 0L
                                    : service
                                        .cancelDraft(
                                            Delete.from(context.getTarget())
                                                .where(
                                                    c ->
                                                        c
                                                            .to("DraftAdministrativeData")
                                                            .anyMatch(d -> d.get("DraftUUID").in(item))))
                                        .rowCount())
                        .toArray();
                // One batch entry per value set; an empty UUID list contributes 0 without running
                // a cancel, so two sets cancelling 1 and 0 drafts give [1, 0].
                return ResultBuilder.deletedRows(rowCount).result();
              }
                else {
                    return service.cancelDraft(context.getCqn(), context.getCqnValueSets());
                }
         });
      // Per-batch counts of active and draft deletions are summed into the event result.
      context.setResult(
          ResultBuilder.deletedRows(addRowCounts(context.getResult(), deletedDrafts)).result());
    }
  }

  /**
   * Skipped when draft protection is disabled or the persistence mode is "split"
   * (isTargetingLocked handles that mode). Otherwise appends NOT EXISTS over the drafts entity,
   * correlated on every key that is not an association, not virtual and not IsActiveEntity, e.g.
   * $outer.ID = ID.
   */
  private <T extends CqnStatement> T addLockingConstraints(T statement, EventContext context) {
    CdsProperties properties = context.getCdsRuntime().getEnvironment().getCdsProperties();
    if (!properties.getSecurity().getAuthorization().getDraftProtection().isEnabled()
        || "split".equals(DraftHandlerUtils.getDraftPersistenceMode(context))) {
      return statement;
    }

    CdsEntity draftEntity = DraftModifier.getDraftsEntity(context.getTarget(), context.getModel());
    CqnPredicate sameKeys =
        context.getTarget().keyElements()
        	.filter(e -> !e.getType().isAssociation() && !e.isVirtual() && !e.getName().equals("IsActiveEntity"))
            .map(
                key ->
                    CQL.to("$outer").get(key.getName()).eq(CQL.get(key.getName())))
            .collect(CQL.withAnd());
    
    // For deletes only drafts owned by another user block the statement, so a user's own draft
    // does not prevent deleting the active row.
    if (statement.isDelete()) {
      sameKeys = CQL.and(sameKeys, DraftActivesReader.ownedByAnotherUser(true, context));
    }

    return CqnUtils.addWhere(
        statement, CQL.exists(Select.from(draftEntity).where(sameKeys)).not());
  }

  /**
   * Counterpart of addLockingConstraints that only acts in split mode with draft protection
   * enabled. Turns the update or delete into a select reduced to a constant column with limit 1
   * and runs it against drafts of all users; for deletes only drafts owned by another user count.
   * Returns true as soon as one value set finds a row.
   */
  private boolean isTargetingLocked(CqnStatement statement, EventContext context) {
    CdsProperties properties = context.getCdsRuntime().getEnvironment().getCdsProperties();
    if (!properties.getSecurity().getAuthorization().getDraftProtection().isEnabled()
        || !"split".equals(DraftHandlerUtils.getDraftPersistenceMode(context))) {
      return false;
    }

    Select<?> select;
    Iterable<Map<String, Object>> valueSets;
    CdsEntity target = context.getTarget();
    if (statement.isUpdate()) {
      select = CqnUtils.toSelect(statement.asUpdate(), target);

      valueSets = context.as(CdsUpdateEventContext.class).getCqnValueSets();
    } else if (statement.isDelete()) {
      select =
          CqnUtils.addWhere(
              CqnUtils.toSelect(statement.asDelete()),
              DraftActivesReader.ownedByAnotherUser(true, context));

      valueSets = context.as(CdsDeleteEventContext.class).getCqnValueSets();
    } else {
      return false;
    }

    CqnSelect draftExists =
        select.columns(CQL.constant(1).as("one")).limit(1);

    Iterator<Map<String, Object>> iterator = valueSets.iterator();
    // Without value sets the probe runs once without parameters.
    if (!iterator.hasNext()) {
      return DraftInactivesReader.create(context).draftsOfAllUsers(draftExists).rowCount() > 0;
    }

    while (iterator.hasNext()) {
      if (DraftInactivesReader.create(context).draftsOfAllUsers(draftExists, iterator.next())
              .rowCount()
          > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sums row counts per batch index; the first non-null result fixes the array length and null
   * results are skipped. Example: delete counts [2, 1] plus draft counts [1, 0] give [3, 1]; if
   * every result is null the array stays empty.
   */
  private long[] addRowCounts(Result... results) {
    long[] result = new long[] {};
    for (Result r : results) {
      if (r != null) {
        if (result.length == 0) {

          result = new long[r.batchCount()];
        }
        for (int i = 0; i < result.length; ++i) {
          result[i] += r.rowCount(i);
        }
      }
    }

    return result;
  }

  /**
   * Returns null when the delete has neither a where clause nor a filter on its target segment,
   * which tells deleteRelatedDrafts to cancel with the original statement. Otherwise reads
   * DraftAdministrativeData of the active rows matching the same condition through the service,
   * once per value set, giving one UUID list per batch; rows without administrative data or UUID
   * are dropped.
   */
  private List<List<?>> selectRelatedDraftUuids(CqnDelete delete, CdsDeleteEventContext context) {
    if (!delete.where().isPresent() && !delete.ref().targetSegment().filter().isPresent()) {
      return null;
    }
    CqnSelect select =
        delete.where()
            .map(
                condition ->
                    selectDraftID(delete.ref()).where(w -> condition))
            .orElse(selectDraftID(delete.ref()))
            .filter(CQL.get("IsActiveEntity").eq(true));

    // The where condition and target filter are reused as they are, so value-set parameters are
    // bound per run just like in the delete.
    if (context.getCqnValueSets().iterator().hasNext()) {
      List<List<?>> result = new ArrayList<>();
      context.getCqnValueSets().forEach(parameters -> {
    	result.add(context.getService().run(select, parameters)
            .streamOf(Drafts.class)
            .map(r -> r.getDraftAdministrativeData())
            .filter(Objects::nonNull)
            .map(d -> d.getDraftUUID())
            .filter(Objects::nonNull)
            .collect(Collectors.toList()));
      });
      return result;
    } else {
    	return Collections.singletonList(context.getService().run(select)
            .streamOf(Drafts.class)
            .map(r -> r.getDraftAdministrativeData())
            .filter(Objects::nonNull)
            .map(d -> d.getDraftUUID())
            .filter(Objects::nonNull)
            .collect(Collectors.toList()));
    }
  }

  /**
   * Builds a select over the rows addressed by ref that reads only the DraftAdministrativeData
   * association, which Drafts.getDraftAdministrativeData then exposes.
   */
  private static SelectBuilder<StructuredType<?>> selectDraftID(CqnStructuredTypeRef ref) {
    return (SelectBuilder<StructuredType<?>>) Select.from(ref).columns("DraftAdministrativeData");
  }
}
