package com.sap.cds.services.impl.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.draft.Drafts;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads the active versions of drafts, taking care of the details such as omitting the {@code
 * IsActiveEntity} column and translating SELECTs on the draft table into the one or the other call
 * into the reader returned by {@link DraftInactivesReader#create(EventContext) inactives reader}.
 * In particular, this class
 *
 * <ul>
 *   <li>Omits references to the fake {@code IsActiveEntity} column to the actives reader
 *   <li>Fills in the special columns when they're contained in the original select list
 *   <li>Implements several specialized SELECT behaviors, tailoring the queries to the request
 *       context
 * </ul>
 *
 * Elements of the draft that are accessed via an expand are treated the same by and large.
 */
class DraftActivesReader {
  private static final String DRAFT_ADMINISTRATIVE_DATA_LAST_CHANGE_DATE_TIME =
      "DraftAdministrativeData.LastChangeDateTime";
  private static final String DRAFT_ADMINISTRATIVE_DATA_CREATED_BY_USER =
      "DraftAdministrativeData.CreatedByUser";

  private final EventContext context;
  private final DraftInactivesReader inactivesReader;

  public static DraftActivesReader create(EventContext context) {
    return new DraftActivesReader(context);
  }

  private DraftActivesReader(EventContext context) {
    this.context = context;
    this.inactivesReader = DraftInactivesReader.create(context);
  }

  /**
   * Executes a select and adds draft information for all returned entries. Has to be called when
   * all entries of the actives have to be returned.
   */
  @SuppressWarnings("rawtypes")
  public Result allActives(
      CqnSelect select,
      Map<String, Object> cqnNamedValues,
      CqnPredicate remainingWhere,
      CqnStructuredTypeRef remainingRef) {
    // prepare for expands and select list
    var sanitizer =
        new ActiveSanitizer(remainingWhere, remainingRef, context.getTarget(), select.excluding());
    // Copying through the sanitizer is what fills its draft items and selection tree, so neither
    // may be read before this line.
    var selectActives = SelectBuilder.copy(select, sanitizer, false);
    // add a copy of the keys and AdminData to the select
    var selectActivesResult =
        DraftServiceImpl.downcast(context.getService()).readActive(selectActives, cqnNamedValues);
    // With no actives there is nothing to match, so the inactives are not read at all.
    if (selectActivesResult.rowCount() > 0) {
      // select the inactives for the selected actives
      var inactives =
          sanitizer.getDraftItems().isEmpty()
              ? Collections.<Map<String, Object>>emptyList()
              : inactivesReader
                  .draftsOfAllUsers(
                      Select.from(context.getTarget())
                          .columns(sanitizer.getDraftItems())
                          .where(matchingKeys(selectActivesResult)))
                  .list();
      // and put inactive data and copy toplevel keys and AdminData
      traverse(
          selectActivesResult.list(), inactives, context.getTarget(), sanitizer.getSelectionTree());
    }
    return selectActivesResult;
  }

  /**
   * Reads active entities that have <i>no</i> draft.
   *
   * <ol>
   *   <li>Read all inactives without expands, keeping only keys
   *   <li>For all read inactives, select the actives NOT in the inactives
   *   <li>Perform the selection, re-using the remaining where clause from DraftService
   * </ol>
   */
  @SuppressWarnings("rawtypes")
  public Result withoutDrafts(
      CqnSelect select,
      Map<String, Object> cqnNamedValues,
      CqnPredicate remainingWhere,
      CqnStructuredTypeRef remainingRef) {
    // HasActiveEntity = true keeps only drafts that edit an existing active. Only keys are read,
    // because the result is used just to exclude those actives.
    var inactives =
        inactivesReader.draftsOfAllUsers(
            Select.from(remainingRef)
                .columns(keys(context.getTarget()).toArray(new String[0]))
                .where(
                    CQL.get("HasActiveEntity")
                        .eq(true)
                        .and(remainingWhere))
                // copy the search part of the original query
                .search(select.search().orElse(null)));
    var sanitizer =
        new ActiveSanitizer(remainingWhere, remainingRef, context.getTarget(), select.excluding());
    var nonDrafts =
        SelectBuilder.copy(select, sanitizer)
            // exclude the actives that have a draft
            .filter(CQL.not(matchingKeys(inactives)));
    var nonDraftsResult =
        DraftServiceImpl.downcast(context.getService()).readActive(nonDrafts, cqnNamedValues);
    traverse(
        nonDraftsResult.list(),
        Collections.emptyList(),
        context.getTarget(),
        sanitizer.getSelectionTree());
    return nonDraftsResult;
  }

  /**
   * Reads active entities which have drafts of one or more other users.
   *
   * <ol>
   *   <li>Select the inactives owned by other users using the full query, keeping only the draft
   *       items and keys in the select list.
   *   <li>Apply the results from (1) to query the actives using the same query conditions as passed
   *       to the select.
   * </ol>
   */
  @SuppressWarnings("rawtypes")
  public Result withDraftsFromOtherUsers(
      CqnSelect select,
      Map<String, Object> cqnNamedValues,
      CqnPredicate remainingWhere,
      CqnStructuredTypeRef remainingRef,
      boolean locked) {
    var sanitizer =
        new ActiveSanitizer(remainingWhere, remainingRef, context.getTarget(), select.excluding());
    var remainingSelect = SelectBuilder.copy(select, sanitizer);
    // Keys are added to the draft items so the rows can be matched back to the actives. This call
    // adds them to the sanitizer's own draft item list.
    var indirectlyAffectedInactives =
        inactivesReader.draftsOfAllUsers(
            Select.from(remainingRef)
                .columns(addIfMissing(sanitizer.getDraftItems(), keys(context.getTarget())))
                .where(
                    CQL.and(
                        remainingWhere,
                        CQL.get("HasActiveEntity")
                            .eq(true)
                            .and(ownedByAnotherUser(locked, context))))
                .search(select.search().orElse(null))
                .orderBy(select.orderBy())
                .limit(select.top(), select.skip()));
    // Paging was applied to the inactives, so the actives are filtered to exactly those keys and
    // limit(-1) stops the same top and skip from being applied a second time.
    if (indirectlyAffectedInactives.rowCount() > 0) {
      // paging was already applied to the inactives
      var actives =
          remainingSelect.filter(matchingKeys(indirectlyAffectedInactives)).limit(-1);
      var activesResult =
          DraftServiceImpl.downcast(context.getService()).readActive(actives, cqnNamedValues);
      traverse(
          activesResult.list(),
          indirectlyAffectedInactives.list(),
          context.getTarget(),
          sanitizer.getSelectionTree());
      return activesResult;
    }
    return DraftHandlerUtils.buildNoOpResult(context);
  }

  /**
   * With locked, this keeps drafts changed after the cancellation threshold, which are still
   * locked; otherwise it keeps those at or before it. Drafts with no creator are always excluded.
   */
  public static CqnPredicate ownedByAnotherUser(boolean locked, EventContext context) {
    return CQL.and(
        List.of(
            CQL.get(DRAFT_ADMINISTRATIVE_DATA_CREATED_BY_USER).isNotNull(),
            CQL.get(DRAFT_ADMINISTRATIVE_DATA_CREATED_BY_USER).ne((Object) CQL.userId()),
            CQL.comparison(
                CQL.get(DRAFT_ADMINISTRATIVE_DATA_LAST_CHANGE_DATE_TIME),
                locked
                    ? CqnComparisonPredicate.Operator.GT
                    : CqnComparisonPredicate.Operator.LE,
                CQL.constant(DraftModifier.getCancellationThreshold(context)))));
  }

  /** Creates a predicate selecting all keys contained in the given {@link Result}. */
  CqnPredicate matchingKeys(Result rows) {
    // The rows of the result must contain every key name, because they are used directly as the
    // values of the IN list.
    var keyElements = keys(context.getTarget());
    // translate the rows into a key predicate
    return CQL.in(keyElements, rows.list());
  }

  /**
   * This writes the draft control columns into the active rows in place. It goes down only into
   * expands that are recorded in the selection tree.
   */
  private static void traverse(
      List<? extends Map<String, Object>> actives,
      List<? extends Map<String, Object>> drafts,
      CdsEntity target,
      SelectionNode left) {
    var keyElements = keys(target);
    for (var active : actives) {
      // look up corresponding draft entry
      var matchingDraft =
          drafts.isEmpty()
              ? null
              : findMatching(
                  drafts,
                  new HashMap<>(keyElements.size()) {
                    {
                      // The key map is built from the active row. A key absent from the row
                      // becomes a null entry, and it then only matches a draft that holds that key
                      // with a null value.
                      keyElements.forEach(key -> put(key, active.get(key)));
                    }
                  });
      // fill-in selected control columns, starting with IsActiveEntity:
      //  - IsActiveEntity is always true
      if (left.draftElements().contains("IsActiveEntity")) {
        active.put("IsActiveEntity", true);
      }
      //  - HasActiveEntity is always false
      if (left.draftElements().contains("HasActiveEntity")) {
        active.put("HasActiveEntity", false);
      }
      //  - HasDraftEntity refers to the existence of the draft in the given context!
      if (left.draftElements().contains("HasDraftEntity")) {
        // True only when a draft was read by this call. In withoutDrafts none are read, so it is
        // always false there.
        active.put("HasDraftEntity", matchingDraft != null);
      }
      //  - AdminData
      if (left.draftElements().contains("DraftAdministrativeData")) {
        active.put(
            "DraftAdministrativeData",
            matchingDraft != null ? matchingDraft.get("DraftAdministrativeData") : null);
      }
      //  - The respective UUID from AdminData
      if (left.draftElements().contains("DraftAdministrativeData_DraftUUID")) {
        active.put(
            "DraftAdministrativeData_DraftUUID",
            matchingDraft != null
                ? matchingDraft.get("DraftAdministrativeData_DraftUUID")
                : null);
      }
      // recursively repeat for the expanded children
      for (var child : left.children()) {
        var activeChild = toList(active.get(child.elementName()));
        // prevent the drafts from referring to a node which isn't present
        if (!activeChild.isEmpty()) {
          var draftChild =
              matchingDraft != null
                  ? toList(matchingDraft.get(child.elementName()))
                  : Collections.<Map<String, Object>>emptyList();
          traverse(
              activeChild,
              draftChild,
              target.getTargetOf(child.elementName()),
              child);
        }
      }
    }
  }

  private static Map<String, Object> findMatching(
      List<? extends Map<String, Object>> drafts, Map<String, Object> keys) {
    Map<String, Object> matchingDraft = null;
    for (var draft : drafts) {
      // A draft matches when it holds every key with an equal value; extra fields in the draft are
      // ignored. The first match wins.
      if (draft.entrySet().containsAll(keys.entrySet())) {
        matchingDraft = draft;
        break;
      }
    }
    return matchingDraft;
  }

  /**
   * IsActiveEntity is a key of the draft-enabled entity but is not a column of the actives, so it
   * is left out of every key match.
   */
  static List<String> keys(CdsEntity entity) {
    return CdsModelUtils.keyNames(entity).stream()
        .filter(k -> !k.equals("IsActiveEntity"))
        .toList();
  }

  /**
   * This changes the given list and returns it, so the list must be mutable. Items are compared
   * only by their reference path, so an expression with the same name does not count as present.
   */
  private static List<CqnSelectListItem> addIfMissing(
      List<CqnSelectListItem> items, List<String> itemsToAdd) {
    final Set<String> contained =
        items.stream()
            .flatMap(CqnSelectListItem::ofRef)
            .map(CqnReference::path)
            .collect(Collectors.toSet());
    itemsToAdd.stream().filter(i -> !contained.contains(i)).map(CQL::get).forEach(items::add);

    return items;
  }

  /**
   * A to-many expand yields a list and a to-one expand yields a map. Null or any other value
   * yields an empty list.
   */
  private static List<? extends Map<String, Object>> toList(Object o) {
    if (o instanceof List<?>) return (List<? extends Map<String, Object>>) o;
    if (o instanceof Map<?, ?>) return Collections.singletonList((Map<String, Object>) o);
    return Collections.emptyList();
  }

  private record SelectionNode(
      String elementName, Set<String> draftElements, List<SelectionNode> children) {

    public SelectionNode(String elementName) {
      this(elementName, new HashSet<>(), new ArrayList<>());
    }
  }

  private static class ActiveSanitizer implements Modifier {
    private final CqnPredicate remainingWhere;
    private final CqnStructuredTypeRef remainingRef;
    private final CdsEntity target;
    private final List<String> targetExcluding;

    private record Items(
        List<CqnSelectListItem> items, List<CqnSelectListItem> draftItems, boolean keysRequired) {}

    private final SelectionNode selectionTree = new SelectionNode(null);
    private List<CqnSelectListItem> draftItems;

    public ActiveSanitizer(
        CqnPredicate remainingWhere,
        CqnStructuredTypeRef remainingRef,
        CdsEntity target,
        List<String> targetExcluding) {
      this.remainingWhere = remainingWhere;
      this.remainingRef = remainingRef;
      this.target = target;
      this.targetExcluding = targetExcluding;
    }

    public SelectionNode getSelectionTree() {
      return selectionTree;
    }

    public List<CqnSelectListItem> getDraftItems() {
      return draftItems;
    }

    /**
     * The remaining reference from the draft service replaces the select's own reference whenever
     * it is given.
     */
    public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
      return remainingRef != null ? remainingRef : ref;
    }

    @Override
    public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
      // this the "SelectList / root select" level
      var pair = splitItems(items, target, targetExcluding, selectionTree);
      // Only the root level's draft items are kept. Those of expands are already nested inside
      // them as expand items.
      draftItems = pair.draftItems;
      return pair.items;
    }

    private Items splitItems(
        List<CqnSelectListItem> items,
        CdsEntity entity,
        List<String> excluding,
        SelectionNode node) {
      // The star is resolved only for draft-enabled entities, so draft columns hidden behind a
      // star can still be split off. Excluded elements are removed here.
      items =
          DraftUtils.isDraftEnabled(entity)
              ? CqnStatementUtils.resolveStar(items, excluding, entity, false)
              : items;
      var nonDraft = new ArrayList<CqnSelectListItem>(items.size());
      var draft = new ArrayList<CqnSelectListItem>(3);
      var keysRequired = false;
      for (var item : items) {
        if (item.isRef()) {
          var path = item.asRef().path();
          // Draft elements never go to the actives query. IsActiveEntity and HasActiveEntity are
          // only recorded, and traverse fills them with constants.
          if (Drafts.ELEMENTS.contains(path)) {
            node.draftElements().add(path);
            if ("DraftAdministrativeData".equals(path)
                || "DraftAdministrativeData_DraftUUID".equals(path)) {
              draft.add(item);
              keysRequired = true;
            } else if ("HasDraftEntity".equals(path)) {
              // HasDraftEntity refers to the existence of the draft in the given context!
              keysRequired = true;
              // otherwise don't forward it
            }
          } else {
            nonDraft.add(item);
          }
        } else if (item.isExpand()) {
          var expand = item.asExpand();
          var path = expand.ref().path();
          // we know that DraftAdminData is a leaf -> simply add and move on
          if ("DraftAdministrativeData".equals(path)) {
            // this is an expand select
            node.draftElements().add("DraftAdministrativeData");
            // DraftAdministrativeData is a leaf, so the whole expand goes to the inactives query
            // unchanged.
            draft.add(expand);
            keysRequired = true;
          } else {
            var subNode = new SelectionNode(path);
            var pair =
                splitItems(
                    expand.items(),
                    com.sap.cds.services.utils.model.CdsModelUtils.getRefTarget(
                        expand.ref(), entity),
                    Collections.emptyList(), // no exclusions within expands
                    subNode);
            var sort = orderBy(expand.orderBy());
            // An expand is split into an actives copy and a drafts copy. Both share the sort
            // without IsActiveEntity, and an empty copy is dropped.
            if (!pair.items().isEmpty())
              nonDraft.add(CQL.copy(expand).items(pair.items()).orderBy(sort));
            if (!pair.draftItems().isEmpty())
              draft.add(CQL.copy(expand).items(pair.draftItems()).orderBy(sort));
            // only keep nodes that carry draft information
            if (!subNode.children().isEmpty() || !subNode.draftElements().isEmpty())
              node.children().add(subNode);
            // A child that needs keys makes the parent need them too, because a child draft can
            // only be found inside the draft matched to its parent row.
            if (pair.keysRequired()) keysRequired = true;
          }
        } else {
          nonDraft.add(item);
          // columns, functions .. nothing to do with it
        }
      }
      // Keys go into both lists: into the actives only if missing, but into the draft list
      // unconditionally.
      if (keysRequired) {
        // keys are needed to match the actives with their drafts
        var keys = DraftActivesReader.keys(entity);
        addIfMissing(nonDraft, keys);
        keys.stream().map(CQL::get).forEach(draft::add);
      }
      return new Items(nonDraft, draft, keysRequired);
    }

    public CqnPredicate where(Predicate where) {
      // prefer the remaining where clause, if given
      return remainingWhere != null ? remainingWhere : where;
    }

    @Override
    public List<CqnSortSpecification> orderBy(List<CqnSortSpecification> sortSpecs) {
      // Only plain references to IsActiveEntity are dropped; sorting on expressions is kept.
      return sortSpecs.stream()
          .filter(s -> !s.value().isRef() || !s.value().asRef().path().equals("IsActiveEntity"))
          .toList();
    }
  }
}
