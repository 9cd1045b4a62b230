/*
 * Runs the draft events of every DraftService on inactive (draft) data. Read, create, patch and
 * cancel statements are rewritten by CqnAdapter and run on the default persistence service; when
 * the adapter returns null, a no-op result is built instead. Before-handlers fill the draft fields
 * (IsActiveEntity, HasDraftEntity, DraftAdministrativeData) on create and patch. A non-root entity
 * takes its draft UUID from its inactive parent, which is found through a ParentEntityLookup
 * cached per tenant. After DRAFT_NEW, each non-root draft row must have exactly one inactive
 * parent, and the LastChangeDateTime of the affected administrative data is refreshed; cancel
 * refreshes it before the delete runs.
 */
package com.sap.cds.services.impl.draft;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.sap.cds.CdsData;
import com.sap.cds.Result;
import com.sap.cds.Struct;
import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.draft.DraftAdministrativeData;
import com.sap.cds.services.draft.DraftCancelEventContext;
import com.sap.cds.services.draft.DraftCreateEventContext;
import com.sap.cds.services.draft.DraftNewEventContext;
import com.sap.cds.services.draft.DraftPatchEventContext;
import com.sap.cds.services.draft.DraftReadEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.draft.Drafts;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.TenantAwareCache;
import com.sap.cds.services.utils.model.CqnUtils;
import com.sap.cds.util.DataUtils;
import com.sap.cds.util.OnConditionAnalyzer;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = "*", type = DraftService.class)
public class InactiveHandler implements EventHandler {

	private static final Logger logger = LoggerFactory.getLogger(InactiveHandler.class);

	/**
	 * Path into a row's nested DraftAdministrativeData structure, used to read the draft UUID from
	 * a draft read result.
	 */
	static final String DRAFT_ADMINISTRATIVE_DATA_2_UUID = "DraftAdministrativeData.DraftUUID";

	/**
	 * One ParentEntityLookup per tenant model, so the scan for composition parents runs once per
	 * model and not on each request.
	 */
	private final TenantAwareCache<ParentEntityLookup, CdsModel> parentEntityLookups;

	public InactiveHandler(CdsRuntime runtime) {
		// The supplier runs lazily on findOrCreate, so it reads the model from whatever request
		// context is current at that first call for the tenant.
		parentEntityLookups = TenantAwareCache.create(() -> new ParentEntityLookup(RequestContext.getCurrent(runtime).getModel()), runtime);
	}

	/**
	 * Rejects new, patch and cancel on an entity that is not draft enabled with
	 * ENTITY_NOT_DRAFT_ENABLED, before any draft data is touched.
	 */
	@Before(event = { "DRAFT_NEW", "DRAFT_PATCH", "DRAFT_CANCEL" })
	@HandlerOrder(-10500)
	protected void checkDraft(EventContext context) {
		if (!DraftUtils.isDraftEnabled(context.getTarget())) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_DRAFT_ENABLED, context.getTarget().getQualifiedName());
		}
	}

	/**
	 * Handling of read operation for an inactive entity
	 * 
	 * @param context
	 *          of the event
	 */
	@On
	@HandlerOrder(11000)
	protected Result defaultRead(DraftReadEventContext context) {
		// A null adaptation means the statement needs no database access, so a no-op result stands
		// in for the query.
		CqnSelect adapted = CqnAdapter.create(context).adaptForInactiveExecution(context.getCqn());

		if (adapted == null) {
			return DraftHandlerUtils.buildNoOpResult(context);
		}
		return CdsServiceUtils.getDefaultPersistenceService(context).run(adapted, context.getCqnNamedValues());
	}

	@On
	@HandlerOrder(11000)
	protected Result defaultNew(DraftNewEventContext context) {
		// The statement is copied before it goes to createDraft, so the insert held by the context
		// is not passed on.
		return DraftServiceImpl.downcast(context.getService()).createDraft(Insert.copy(context.getCqn()), false);
	}

	/**
	 * Handling of create operation for an inactive entity
	 * 
	 * @param context
	 *          of the event
	 */
	@On
	@HandlerOrder(11000)
	protected Result defaultCreate(DraftCreateEventContext context) {
		CqnInsert adapted = CqnAdapter.create(context).adaptForInactiveExecution(context.getCqn());

		if (adapted == null) {
			return DraftHandlerUtils.buildNoOpResult(context);
		}
		return CdsServiceUtils.getDefaultPersistenceService(context).run(adapted);
	}

	/**
	 * Handling of update operation for an inactive entity
	 * 
	 * @param context
	 *          of the event
	 */
	@On
	@HandlerOrder(11000)
	protected Result defaultPatch(DraftPatchEventContext context) {
		CqnUpdate adapted = CqnAdapter.create(context).adaptForInactiveExecution(context.getCqn());

		if (adapted == null) {
			return DraftHandlerUtils.buildNoOpResult(context);
		}
		// Unlike read and create, patch and cancel are narrowed by DraftModifier's security
		// constraints, added as an extra where clause.
		adapted = addSecurityConstraints(adapted, context);
		return CdsServiceUtils.getDefaultPersistenceService(context).run(adapted, context.getCqnValueSets());

	}

	/**
	 * Handling of delete operation for an inactive entity
	 * 
	 * @param context
	 *          of the event
	 */
	@On
	@HandlerOrder(11000)
	protected Result defaultCancel(DraftCancelEventContext context) {
		CqnDelete adapted = CqnAdapter.create(context).adaptForInactiveExecution(context.getCqn());

		if (adapted == null) {
			return DraftHandlerUtils.buildNoOpResult(context);
		}
		adapted = addSecurityConstraints(adapted, context);
		return CdsServiceUtils.getDefaultPersistenceService(context).run(adapted, context.getCqnValueSets());
	}

	@After
	protected void validateDraftParent(DraftNewEventContext context) {
		if (DraftUtils.isDraftRoot(context.getTarget())) {
			// for draft root we do not look for a parent only composition entities have a parent
			return;
		}

		List<ParentEntityLookup.ParentEntityLookupResult> parentLookups = parentEntityLookups.findOrCreate().lookupParent(context.getTarget());

		if (parentLookups == null || parentLookups.isEmpty()) {
			throw new ErrorStatusException(CdsErrorStatuses.NO_PARENT_ENTITY, context.getTarget().getQualifiedName());
		}

		context.getResult().forEach(r -> {
			int numberParents = 0;
			for (ParentEntityLookup.ParentEntityLookupResult parentLookup : parentLookups) {
				if (DraftUtils.isDraftEnabled(parentLookup.getParentEntity())) {
					String compositionName = parentLookup.getComposition().getName();
					// Example: composition "items" and row keys {ID=5, IsActiveEntity=false} build
					// IsActiveEntity = false and items.ID = 5 and items.IsActiveEntity = false on
					// the parent.
					CqnPredicate pred = CQL.get("IsActiveEntity").eq(false);
					for (Map.Entry<String, Object> key : getKeys(r, context.getTarget()).entrySet()) {
						pred = CQL.and(pred, CQL.to(compositionName).get(key.getKey()).eq(key.getValue()));
					}
					CqnSelect select = Select.from(parentLookup.getParentEntity()).where(pred);

					Result parentDrafts = DraftServiceImpl.downcast(context.getService()).readDraft(select);
					if (parentDrafts.first().isPresent()) {
						numberParents++;
					}
				}
			}

			// Zero matches means the new draft has no draft parent; two or more means several
			// parents compose the same row. Both abort the request.
			if (numberParents == 0) {
				throw new ErrorStatusException(CdsErrorStatuses.PARENT_NOT_EXISTING, context.getTarget().getQualifiedName());
			} else if (numberParents > 1) {
				throw new ErrorStatusException(CdsErrorStatuses.MULTIPLE_PARENTS, numberParents, context.getTarget().getQualifiedName());
			}
		});
	}

	/**
	 * Update the last change date on the new draft for the draft administrative data.
	 * 
	 * @param context
	 *          of the event
	 */
	@After
	protected void updateAdminDataOnNewDraft(DraftNewEventContext context) {
		// Only non-root drafts refresh the change time here; result rows without a
		// DraftAdministrativeData DraftUUID are filtered out in the helper.
		if (!DraftUtils.isDraftRoot(context.getTarget())) {
			updateDraftAdministrativeDataChangeTime(context.getResult(), context);
		}

	}

	@Before
	@HandlerOrder(-10200)
	protected void updateDraftFieldsOnPatch(DraftPatchEventContext context) {
		// One timestamp serves all rows of the patch. The list collects root administrative-data
		// maps that received a null UUID placeholder.
		final Instant now = Instant.now();
		final List<Map<String, Object>> roots = new LinkedList<>();
		DataProcessor.create().action(new DataProcessor.Action() {

			@Override
			public void entry(Path path, CdsElement element, CdsStructuredType entity, Map<String, Object> row) {

				// A null element means the processor is at the top-level row. Its
				// DraftAdministrativeData gets LastChangeDateTime = now, and the structure is
				// created if the row had none.
				if (element == null) {
					// to be the root
					if (entity.findElement("DraftAdministrativeData").isPresent()) {
						final DraftAdministrativeData adminData;
						if (row.containsKey("DraftAdministrativeData")) {
							adminData = Struct.access((Map<String, Object>) row.get("DraftAdministrativeData")).as(DraftAdministrativeData.class);
						} else {
							adminData = Struct.create(DraftAdministrativeData.class);
							row.put("DraftAdministrativeData", adminData);
						}
						adminData.setLastChangeDateTime(now);
					}
				} else if (!entity.getQualifiedName().endsWith("DraftAdministrativeData")
						&& DraftUtils.isDraftEnabled(entity)
						&& element.getType().isAssociation()
						&& element.getType().as(CdsAssociationType.class).isComposition()) {
					// Nested composition rows of draft-enabled entities, other than the
					// administrative data itself, share the root row's DraftAdministrativeData
					// map. The draft UUID is cached there for all later nested rows.
					final Map<String, Object> rootAdminData = (Map<String, Object>) DataUtils.getOrDefault(path.root().values(), "DraftAdministrativeData", null);
					if (!rootAdminData.containsKey("DraftUUID")) {
						// lookup UUID from entity state if information is missing
						final Predicate rowCondition = CQL.matching(Maps.filterValues(DataUtils.keyValues(context.getTarget(), path.root().values()), Objects::nonNull));

						final CqnSelect readDraftUuidStatement = Select.from(context.getCqn().ref())
						    .columns("DraftAdministrativeData")
						    .where(context.getCqn().where().<CqnPredicate>map(w -> CQL.and(w, rowCondition)).orElse(rowCondition));

						// The lookup must resolve every target key to a non-null value; otherwise
						// the deep update cannot be tied to one draft and is rejected.
						if (CqnAnalyzer.create(context.getModel()).analyze(readDraftUuidStatement).targetKeyValues().isEmpty() ||
						    CqnAnalyzer.create(context.getModel()).analyze(readDraftUuidStatement).targetKeyValues().containsValue(null)) {
							throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_DRAFT_DEEP_UPDATE);
						}
						final Optional<String> result = 
								DraftServiceImpl.downcast(context.getService()).readDraft(readDraftUuidStatement).first().map(r -> r.getPath(DRAFT_ADMINISTRATIVE_DATA_2_UUID)).map(Object::toString);
						// A null is stored as well, so later nested rows of the same root do not
						// query again. Such placeholders are recorded in roots for removal.
						rootAdminData.put("DraftUUID", result.orElse(null));
						if (result.isEmpty()) {
							// no draft UUID found, the null placeholder is removed after processing
							roots.add(rootAdminData);
						}
					}
					final Object draftUuid = rootAdminData.get("DraftUUID");
					// With a known UUID, the nested row is marked as an inactive draft and linked
					// to the root's draft through a fresh admin-data map holding only DraftUUID.
					if (draftUuid != null) {
						CdsData newDraftAdminData = CdsData.create();
						newDraftAdminData.put("DraftUUID", draftUuid);

						row.put("IsActiveEntity", false);
						row.put("HasDraftEntity", false);
						row.put("DraftAdministrativeData", newDraftAdminData);
					}
				}
			}
		}).process(context.getCqn().entries(), context.getTarget());
		// The two-argument remove drops DraftUUID only where it is still the null placeholder,
		// leaving the patch data as it came in.
		roots.forEach(v -> v.remove("DraftUUID", null));
	}

	/**
	 * Update the last change date on the drafts administrative data of the 'DraftAdministrativeData' of
	 * the deleted entity.
	 * 
	 * @param context
	 *          of the event
	 */
	@Before
	@HandlerOrder(11000)
	protected void updateAdminDataOnDeletion(DraftCancelEventContext context) {
		if (!DraftUtils.isDraftRoot(context.getTarget())) {
			// The administrative data of the rows to be deleted is read in a before-handler, while
			// those rows can still be selected.
			Select<?> select = CqnUtils.toSelect(context.getCqn()).columns("DraftAdministrativeData");
			updateDraftAdministrativeDataChangeTime(DraftServiceImpl.downcast(context.getService()).readDraft(select), context);
		}
	}

	/**
	 * Add the columns 'HasActiveEntity', 'HasDraftEntity', 'DraftAdministrativeData' and
	 * 'IsActiveEntity'
	 * 
	 * @param context
	 * @param entries
	 */
	@Before
	@HandlerOrder(-10200)
	protected void addDraftFields(DraftCreateEventContext context, List<CdsData> entries) {

		final Instant now = Instant.now();
		for (CdsData m : entries) {
			// The UUID is fixed once per top-level entry, so the entry and every nested
			// draft-enabled row it contains share the same draft.
			final String draftUUID = determineDraftUuid(m, context);
			DataProcessor.create().forInsert().action((CdsStructuredType entity, Map<String, Object> data) -> {
				if (DraftUtils.isDraftEnabled(entity)) {
					final Drafts draft = Struct.access(data).as(Drafts.class);
					draft.setHasActiveEntity(context.getHasActiveEntity());
					draft.setHasDraftEntity(false);
					draft.setIsActiveEntity(false);
					draft.setDraftAdministrativeDataDraftUuid(draftUUID);
					DraftAdministrativeData dad = draft.getDraftAdministrativeData();
					if (dad == null) {
						dad = Struct.create(DraftAdministrativeData.class);
					}
					dad.setDraftUUID(draftUUID);

					// Only the draft root gets creator, creation time, last-change time and
					// processing user; child rows carry just the UUID.
					if (DraftUtils.isDraftRoot(entity)) {
						String userName = context.getUserInfo().getName();
						dad.setCreatedByUser(userName);
						dad.setCreationDateTime(now);
						dad.setLastChangeDateTime(now);
						dad.setInProcessByUser(userName);
						dad.setLastChangedByUser(userName);
					}

					draft.setDraftAdministrativeData(dad);
				}
			}).process(m, context.getTarget());
		}
	}

	/*
	 * HELPER METHODS
	 */

	private <S extends CqnStatement> S addSecurityConstraints(S stmt, EventContext context) {
		return CqnUtils.addWhere(stmt, DraftModifier.getSecurityConstraints(context));
	}

	/*
	 * Iterate over all compositions which can have the current entity as target and
	 * find the corresponding parent
	 */
	private String determineDraftUuid(Map<String, Object> m, DraftCreateEventContext context) {

		// Order of precedence: a flat draft UUID in the data, then the UUID inside nested
		// DraftAdministrativeData, then a fresh random UUID for a root, and otherwise the UUID of
		// the single inactive parent.
		final Drafts draftData = Struct.access(m).as(Drafts.class);
		if (draftData.getDraftAdministrativeDataDraftUuid() != null) {
			return draftData.getDraftAdministrativeDataDraftUuid();
		} else if (draftData.getDraftAdministrativeData() != null && draftData.getDraftAdministrativeData().getDraftUUID() != null) {
			return draftData.getDraftAdministrativeData().getDraftUUID();
		} else if (DraftUtils.isDraftRoot(context.getTarget())) {
			// we need a new UUID for the root entity
			return UUID.randomUUID().toString();
		} else {
			// determine UUID from parent entity
			long numParents = 0;
			Result result = null;
			Set<String> uniqueParents = new HashSet<>();
			CqnStructuredTypeRef ref = context.getCqn().ref();
			List<ParentEntityLookup.ParentEntityLookupResult> lookupResultList = parentEntityLookups.findOrCreate().lookupParent(context.getTarget());
			// check if the parent can be determined by the reference from the statement
			AnalysisResult analysisResult = CdsModelUtils.getEntityPath(ref, context.getModel());
			// The reverse iterator starts at the target segment, which is skipped. The next
			// segment is the entity the path came from; for example, Orders(...)/items gives
			// Orders, and a single-segment ref gives null.
			Iterator<ResolvedSegment> iter = analysisResult.reverse();
			iter.next();
			CdsEntity potentialParent = iter.hasNext()? iter.next().entity() : null;

			// When the path does not name a known parent, each distinct draft-enabled parent is
			// queried with foreign-key values taken from the composition's on-condition,
			// restricted to IsActiveEntity = false.
			if (potentialParent == null || !lookupResultList.stream().anyMatch(lr -> lr.getParentEntity().equals(potentialParent))) {
				for (ParentEntityLookup.ParentEntityLookupResult lookupResult : lookupResultList) {
					CdsEntity parentEntity = lookupResult.getParentEntity();
					if (!uniqueParents.contains(parentEntity.getQualifiedName()) && DraftUtils.isDraftEnabled(parentEntity)) {
						uniqueParents.add(parentEntity.getQualifiedName());
						OnConditionAnalyzer analyzer = new OnConditionAnalyzer(lookupResult.getComposition(), false);
						Map<String, Object> foreignKeysParent = analyzer.getFkValues(m);
						foreignKeysParent.put("IsActiveEntity", false);
						CqnSelect select = Select.from(parentEntity).matching(foreignKeysParent).columns("DraftAdministrativeData");
						Result tmpResult = DraftServiceImpl.downcast(context.getService()).readDraft(select);
						numParents += tmpResult.rowCount();
						if (tmpResult.first().isPresent()) {
							result = tmpResult;
						}
						// Once more than one parent row is counted, the result is already an
						// error, so remaining parents are not queried.
						if (numParents > 1) {
							// no need to continue, it is already an error case
							break;
						}
					}
				}
			} else {
				// Dropping the last segment reads the parent the path navigated from; for example,
				// Orders(ID=1,IsActiveEntity=false)/items becomes
				// Orders(ID=1,IsActiveEntity=false).
				CqnSelect select = Select.from(CQL.to(ref.segments().subList(0, ref.size() - 1))).columns("DraftAdministrativeData");
				result = DraftServiceImpl.downcast(context.getService()).readDraft(select);
				numParents = result.rowCount();
			}

			// Exactly one parent row is needed. When that holds, result has a single row, so the
			// single call below can succeed.
			if (numParents > 1) {
				throw new ErrorStatusException(CdsErrorStatuses.MULTIPLE_PARENTS, numParents, context.getTarget().getQualifiedName());
			} else if (numParents == 0 || result == null) {
				throw new ErrorStatusException(CdsErrorStatuses.PARENT_NOT_EXISTING, context.getTarget().getQualifiedName());
			} else {
				final DraftAdministrativeData data  = result.single(Drafts.class).getDraftAdministrativeData();
				return data != null ? data.getDraftUUID() : null;
			}
		}
	}

	/**
	 * Copies the row and keeps only its key elements plus IsActiveEntity. The remaining count must
	 * equal the number of non-association key elements; for example, keys ID and IsActiveEntity
	 * with row {ID, IsActiveEntity, title} leave two entries for two keys.
	 */
	private static Map<String, Object> getKeys(Map<String, Object> m, CdsEntity entity) {
		Map<String, Object> result = new HashMap<>(m);
		result.entrySet()
				.removeIf(entry -> !entity.findElement(entry.getKey()).map(CdsElement::isKey).orElse(false) && !"IsActiveEntity".equals(entry.getKey()));

		if (result.size() != entity.keyElements().filter(element -> !element.getType().isAssociation()).count()) {
			logger.error("Failed to find keys of {} in result {}", entity, m);
			throw new ErrorStatusException(CdsErrorStatuses.NO_KEYS_IN_RESULT, entity);
		}
		return result;
	}

	private void updateDraftAdministrativeDataChangeTime(Result result, EventContext context) {
		final Instant now = Instant.now();

		// UUIDs are de-duplicated, so a draft touched by many rows gets a single entry, and all
		// entries share one timestamp.
		List<Map<String, Object>> updates = result.streamOf(Drafts.class)
		    .map(row -> row.getDraftAdministrativeData())
		    .filter(Objects::nonNull)
		    .map(row -> row.getDraftUUID())
		    .filter(Objects::nonNull)
		    .distinct()
		    .map(uuid -> ImmutableMap.of("DraftUUID", (Object) uuid, "LastChangeDateTime", (Object) now))
		    .collect(Collectors.toList());
		if (!updates.isEmpty()) {
			// The bulk update runs directly on the default persistence service against the
			// DRAFT.DraftAdministrativeData entity. Each entry names its row by DraftUUID.
			PersistenceService persistenceService = context.getCdsRuntime().getServiceCatalog().getService(PersistenceService.class, "PersistenceService$Default");
			persistenceService.run(
					Update.entity("DRAFT.DraftAdministrativeData").entries(updates)
			);
		}
	}
}
