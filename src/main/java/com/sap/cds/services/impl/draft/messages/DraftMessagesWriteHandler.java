/*
 * Keeps the validation messages of draft edits in the DraftMessages element of a draft's
 * DraftAdministrativeData, for every DraftService. The before-phase handlers strip DraftMessages
 * from incoming payloads, decide whether the request stores messages and record that in the
 * context, give new draft roots an empty list, and reject new transition errors early. The
 * after-phase handler takes new non-transition messages out of the context. It then loads the
 * stored list, drops entries whose targets were patched or deleted, appends the new messages and
 * writes the list back through persist. The handlers share state only through context keys, and
 * their HandlerOrder values fix the order in which they run.
 */
package com.sap.cds.services.impl.draft.messages;

import com.sap.cds.CdsData;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.Result;
import com.sap.cds.Struct;
import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.draft.DraftAdministrativeData;
import com.sap.cds.services.draft.DraftCreateEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.draft.Drafts;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.draft.CqnAdapter;
import com.sap.cds.services.impl.draft.DraftModifier;
import com.sap.cds.services.impl.draft.DraftServiceImpl;
import com.sap.cds.services.messages.Message;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.model.CqnUtils;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ServiceName(value = "*", type = DraftService.class)
class DraftMessagesWriteHandler implements EventHandler {

  /**
   * Events that qualify for storage by themselves, provided the target is draft-enabled and
   * addressed by id; other events qualify only as actions on a draft.
   */
  private static final Set<String> DRAFT_VALIDATION_EVENTS =
      Set.of(DraftService.EVENT_DRAFT_NEW, DraftService.EVENT_DRAFT_PATCH, DraftService.EVENT_DRAFT_CANCEL);

  /**
   * Context key that isStorageRequired sets to true; it is package-visible so other classes in
   * this package can use the same key.
   */
  static final String STORE_MESSAGES = "cds.internal.draftMessages.storeMessages";

  /**
   * Context key set when a non-root draft entity is addressed by a single segment; persistMessages
   * then writes nothing.
   */
  private static final String FALLBACK_MODE = "cds.internal.draftMessages.fallbackMode";

  @Before(event = { CqnService.EVENT_CREATE, CqnService.EVENT_UPSERT, CqnService.EVENT_UPDATE,
      DraftService.EVENT_DRAFT_CREATE, DraftService.EVENT_DRAFT_PATCH })
  @HandlerOrder(-10400)
  // DraftMessages must not be written through the payload of draft-enabled entities
  void clearDraftMessages(EventContext context, List<CdsData> data) {
    // Walks the payload from the request target, and entries of each draft-enabled type lose their
    // DraftMessages key, so clients can never overwrite stored messages.
    DataProcessor.create().bulkAction((type, entries) -> {
      if (DraftUtils.isDraftEnabled(type)) {
        entries.forEach(e -> e.remove("DraftMessages"));
      }
    }).process(data, context.getTarget());
  }

  @Before
  @HandlerOrder(-10200)
  // The flag evaluated later in the after-phase is set for:
  // (a) DRAFT_NEW, DRAFT_PATCH and DRAFT_CANCEL events
  // (b) actions bound to a draft (IsActiveEntity = false)
  void isStorageRequired(EventContext context, CqnStatement cqn) {
    // All three conditions must hold. For example, a DRAFT_PATCH on an entity set without a key
    // filter and without a to-one ending fails isById, so no flag is set and no later handler
    // stores anything.
    if (!(DRAFT_VALIDATION_EVENTS.contains(context.getEvent()) || isActionOnDraft(context, cqn))
        || !DraftUtils.isDraftEnabled(context.getTarget()) || !isById(cqn.ref(), context)) {
      return;
    }

    context.put(STORE_MESSAGES, true);

    // errors must not reject the request in the Before phase
    context.put("cds.internal.validations.throwIfErrorInAfter", true);

    // a non-root draft entity addressed without a path to its root:
    // the stored messages are cleared and the fallback mode is used
    if (cqn.ref().size() == 1 && !DraftUtils.isDraftRoot(context.getTarget())) {
      // With only one segment there is no path to the root, so the stored list is overwritten with
      // an empty one for every row the ref matches (persist uses CQL.TRUE).
      DraftMessagesWriteHandler.persist(cqn.ref(), List.of(), context);
      context.put(FALLBACK_MODE, true);
    }
  }

  @Before
  @HandlerOrder(11000)
  void initializeMessages(DraftCreateEventContext context, List<CdsData> data) {
    // Only roots carry DraftAdministrativeData here; records without it are skipped and an
    // existing list is kept.
    if (DraftUtils.isDraftRoot(context.getTarget())) {
      // in order to store the messages in the DraftMessages field
      // we have to initialize it with empty list for each new record
      for (CdsData entity : data) {
        DraftAdministrativeData dad = Struct.access(entity).as(Drafts.class).getDraftAdministrativeData();

        if (dad != null && dad.get("DraftMessages") == null) {
          dad.put("DraftMessages", new ArrayList<>(0));
        }
      }
    }
  }

  // only active when the STORE_MESSAGES flag is set
  @Before
  @HandlerOrder(11200)
  void throwOnInvalidActionParameters(EventContext context) {
    if (!DraftMessageUtils.isDraftMessagesStored(context)) {
      return;
    }
    // Messages already present before validation; only messages outside this set count as new here
    // and in persistMessages.
    @SuppressWarnings("unchecked")
    Set<Message> previousMessages = (Set<Message>) context.get("cds.internal.validations.previousMessages");

    // reject the request if a new transition error has been reported
    if (context.getMessages().stream().anyMatch(m -> !previousMessages.contains(m) && m.isTransition()
        && m.getSeverity().equals(Message.Severity.ERROR))) {
      context.getMessages().throwIfError();
    }
  }

  @After
  @HandlerOrder(10999)
  void persistMessages(EventContext context, CqnStructuredTypeRef ref) {
    if (!DraftMessageUtils.isDraftMessagesStored(context)) {
      return;
    }

    String event = context.getEvent();
    // Null when the context has no result or the value is not a Result; the two steps below then
    // do not run.
    Result result = context.get("result") instanceof Result r ? r : null;
    Set<String> patchedTargets = new HashSet<String>();

    if (result != null && result.rowCount() == 1) {
      // in case of DRAFT_PATCH - gather patched targets
      if (DraftService.EVENT_DRAFT_PATCH.equals(event)) {
        // Effectively final copy for the lambda, because ref may be reassigned further down.
        CqnStructuredTypeRef requestRef = ref;

        // The always-true validator visits every element value of the returned row. Each path is
        // prefixed with the request ref and turned into an OData target string, giving one entry
        // per patched element.
        CdsDataProcessor.create().addValidator((p, e, t) -> true,
            (p, e, v) -> patchedTargets
                .add(DraftMessageUtils.toODataTarget(DraftMessageUtils.prefixMessageTarget(requestRef, MessageTarget.create(p, e)))))
            .process(result, context.getTarget());
      }

      // a DRAFT_NEW without key filter gets the filter of the created entity
      if (DraftService.EVENT_DRAFT_NEW.equals(event) && ref.targetSegment().filter().isEmpty()
          && !endsInToOne(ref, context)) {
        RefBuilder<StructuredTypeRef> copy = CQL.copy(ref);
        result.single().ref().asRef().targetSegment().filter().ifPresent(f -> copy.targetSegment().filter(f));
        ref = copy.build();
      }
    }

    @SuppressWarnings("unchecked")
    Set<Message> previousMessages = (Set<Message>) context.get("cds.internal.validations.previousMessages");

    // new non-transition messages are taken out of the context to be stored as draft messages
    List<Message> newMessages = context.getMessages().removeIf(m -> !previousMessages.contains(m) && !m.isTransition());

    // if nothing has to be stored - return
    if (!((DraftService.EVENT_DRAFT_CANCEL.equals(event) && ref.size() <= 1)
        || newMessages.isEmpty() && !requiresInvalidation(patchedTargets, event, ref))
        && !Boolean.TRUE.equals(context.get(FALLBACK_MODE))) {

      List<DraftMessage> draftMessages = loadMessages(context, ref);

      // True only if at least one stored message was removed.
      boolean invalidated = invalidateMessages(draftMessages, patchedTargets, ref, context);

      // add new messages to the persisted list of messages
      for (Message message : newMessages) {
        // Each new message is converted relative to ref, so its target is stored from the
        // request's path.
        draftMessages.add(DraftMessageUtils.toDraftMessage(message, ref));
      }

      // in case of DRAFT_CANCEL update the parent of the target
      // because the target itself does not exist anymore
      if (invalidated || !newMessages.isEmpty()) {
        CqnStructuredTypeRef updateRef = DraftService.EVENT_DRAFT_CANCEL.equals(event) ? parentOf(ref) : ref;
        persist(updateRef, draftMessages, context);
      }
    }
  }

  private List<DraftMessage> loadMessages(EventContext context, CqnStructuredTypeRef ref) {
    String event = context.getEvent();

    // read the draft messages stored in the DraftAdministrativeData
    List<DraftMessage> messages = new ArrayList<>();

    // no query in case of DRAFT_NEW on a root entity
    if (!(DraftService.EVENT_DRAFT_NEW.equals(event) && ref.size() <= 1)) {
      // DRAFT_NEW and DRAFT_CANCEL read through the parent, because their own target is not a
      // usable draft row. For example, DRAFT_NEW on Books(1)/chapters reads
      // Books(1)/DraftAdministrativeData.
      CqnSelect queryDraftMessages = Select
          .from(toDraftAdministrativeData(
              !(DraftService.EVENT_DRAFT_NEW.equals(event) || DraftService.EVENT_DRAFT_CANCEL.equals(event))
                  ? ref
                  : parentOf(ref)));

      DraftService draftService = DraftServiceImpl.downcast(context.getService());
      Result draftMessagesResult = draftService.readDraft(queryDraftMessages);

      // Any other row count leaves the list empty, so a later persist writes only the new
      // messages.
      if (draftMessagesResult.rowCount() == 1) {
        @SuppressWarnings("unchecked")
        Collection<Map<String, Object>> draftMessages = (Collection<Map<String, Object>>) draftMessagesResult.single()
            .get("DraftMessages");
        if (draftMessages != null) {
          // Wraps each stored map as a typed DraftMessage.
          Struct.stream(draftMessages).as(DraftMessage.class).forEach(messages::add);
        }
      }
    }

    return messages;
  }

  /**
   * CQL.TRUE adds no restriction beyond the ref itself.
   */
  static void persist(CqnStructuredTypeRef ref, List<DraftMessage> messages, EventContext context) {
    persist(ref, CQL.TRUE, messages, context);
  }

  static void persist(CqnStructuredTypeRef ref, CqnPredicate predicate, List<DraftMessage> messages,
      EventContext context) {
    PersistenceService db = context.getServiceCatalog().getService(PersistenceService.class,
        PersistenceService.DEFAULT_NAME);

    CqnUpdate update = Update.entity(toDraftAdministrativeData(ref)).data(Map.of("DraftMessages", messages))
        .where(predicate);

    // The update is rewritten to run against the inactive draft data; a null result means nothing
    // is written.
    CqnUpdate adapted = CqnAdapter.create(context).adaptForInactiveExecution(update);

    if (adapted != null) {
      // The security constraints from DraftModifier narrow the update before it runs on the
      // default persistence service.
      adapted = CqnUtils
          .addWhere(adapted, DraftModifier.getSecurityConstraints(context, true));
      db.run(adapted);
    }
  }

  private boolean requiresInvalidation(Set<String> patchedTargets, String event, CqnStructuredTypeRef ref) {
    // Mirrors the two branches of invalidateMessages, so persistMessages can skip loading when
    // neither branch applies.
    return (DraftService.EVENT_DRAFT_PATCH.equals(event) && !patchedTargets.isEmpty())
        || (DraftService.EVENT_DRAFT_CANCEL.equals(event) && ref.size() > 1);
  }

  private boolean invalidateMessages(List<DraftMessage> draftMessages, Set<String> patchedTargets,
      CqnStructuredTypeRef ref, EventContext context) {
    String event = context.getEvent();
    if (DraftService.EVENT_DRAFT_PATCH.equals(event) && !patchedTargets.isEmpty()) {
      // A stored message is dropped if its main target or any additional target matches one of the
      // patched targets.
      return draftMessages.removeIf(m -> matchesPatchedTargets(patchedTargets, m.getTarget()) || (m
          .getAdditionalTargets() != null
          && m.getAdditionalTargets().stream().anyMatch(t -> matchesPatchedTargets(patchedTargets, t))));
    } else if (DraftService.EVENT_DRAFT_CANCEL.equals(event) && ref.size() > 1) {
      // The cancelled child's own OData target; stored messages at it or below it are dropped.
      String deletedTarget = DraftMessageUtils.toODataTarget(ref);
      return draftMessages.removeIf(m -> matchesDeletedTarget(deletedTarget, m.getTarget()) || (m
          .getAdditionalTargets() != null
          && m.getAdditionalTargets().stream().anyMatch(t -> matchesDeletedTarget(deletedTarget, t))));
    }

    return false;
  }

  private boolean matchesPatchedTargets(Set<String> patchedTargets, String stringifiedTarget) {
    // A target that cannot be parsed never matches, so its message is kept.
    MessageTarget target = DraftMessageUtils.parseMessageTarget(stringifiedTarget);
    if (target != null) {
      return patchedTargets.contains(DraftMessageUtils.toODataTarget(target));
    }
    return false;
  }

  private boolean matchesDeletedTarget(String deletedTarget, String stringifiedTarget) {
    MessageTarget target = DraftMessageUtils.parseMessageTarget(stringifiedTarget);
    if (target != null) {
      String odataTarget = DraftMessageUtils.toODataTarget(target);
      // The '/' suffix limits the prefix test to real sub-paths: a deleted target X removes
      // messages on X and X/title but not on X2.
      return deletedTarget.equals(odataTarget) || odataTarget.startsWith(deletedTarget + '/');
    }
    return false;
  }

  private static boolean isActionOnDraft(EventContext context, CqnStatement cqn) {
    // Applies only to actions bound to the target other than draft activation; IsActiveEntity must
    // be exactly Boolean.FALSE, so a missing key counts as not a draft.
    if (context.getTarget() != null && !DraftService.EVENT_DRAFT_ACTIVATE.equals(context.getEvent())
        && context.getTarget().findAction(context.getEvent()).isPresent()) {
      Object isActiveEntity = CqnAnalyzer.create(context.getModel()).analyze(cqn.ref()).targetKeyValues()
          .get("IsActiveEntity");
      return Boolean.FALSE.equals(isActiveEntity);
    }
    return false;
  }

  private static boolean isById(CqnStructuredTypeRef ref, EventContext context) {
    // Counts as by id when the last segment has a filter, the event is DRAFT_NEW, or the path ends
    // in a to-one association.
    return ref.targetSegment().filter().isPresent() || DraftService.EVENT_DRAFT_NEW.equals(context.getEvent())
        || endsInToOne(ref, context);
  }

  private static boolean endsInToOne(CqnStructuredTypeRef ref, EventContext context) {
    // The element is the association of the last segment; when it is null, the ref does not end in
    // a to-one association.
    CdsElement lastSegment = CqnAnalyzer.create(context.getModel()).analyze(ref).target().element();
    return lastSegment != null && lastSegment.getType().isAssociation()
        && CdsModelUtils.isSingleValued(lastSegment.getType());
  }

  private static CqnStructuredTypeRef parentOf(CqnStructuredTypeRef ref) {
    // Drops the last segment; for example, Books(1)/chapters(2) becomes Books(1).
    return CQL.to(ref.segments().subList(0, ref.size() - 1)).asRef();
  }

  private static CqnStructuredTypeRef toDraftAdministrativeData(CqnStructuredTypeRef ref) {
    // The segments are copied into a new list before the DraftAdministrativeData navigation is
    // appended, so the caller's ref keeps its own segment list.
    List<CqnReference.Segment> segments = new ArrayList<>(ref.segments());
    segments.add(CQL.refSegment(Drafts.DRAFT_ADMINISTRATIVE_DATA));
    return CQL.to(segments).asRef();
  }
}
