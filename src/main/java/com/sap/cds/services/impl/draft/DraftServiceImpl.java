/*
 * Turns an application service with draft-enabled entities into one that answers the draft events.
 * Each public draft method builds the matching event context, emits it on this service, and
 * returns the context's result. The constructor registers ON handlers for READ and for the
 * draftActivate, draftEdit and draftPrepare actions. READ classifies the select with
 * DraftScenarioAnalyzer and hands it to a reader of active rows, inactive rows or both. Activate
 * and edit move one entity tree between draft and active rows by reading it deeply and writing a
 * copy stripped of draft elements. Entity names and keys are resolved against the model of the
 * current request.
 */
package com.sap.cds.services.impl.draft;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.draft.DraftCancelEventContext;
import com.sap.cds.services.draft.DraftCreateEventContext;
import com.sap.cds.services.draft.DraftEditEventContext;
import com.sap.cds.services.draft.DraftGcEventContext;
import com.sap.cds.services.draft.DraftNewEventContext;
import com.sap.cds.services.draft.DraftPatchEventContext;
import com.sap.cds.services.draft.DraftPrepareEventContext;
import com.sap.cds.services.draft.DraftReadEventContext;
import com.sap.cds.services.draft.DraftSaveEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.draft.Drafts;
import com.sap.cds.services.draft.ActiveReadEventContext;
import com.sap.cds.services.environment.CdsProperties.Application.ApplicationServiceConfig;
import com.sap.cds.services.impl.cds.ApplicationServiceImpl;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.CdsModelUtils;

/**
 * An application service whose model has draft-enabled entities: the draft events, the READ of
 * draft-enabled entities by scenario, and the default ON handlers of draftActivate, draftEdit and
 * draftPrepare.
 */
public class DraftServiceImpl extends ApplicationServiceImpl implements DraftService {

	/** Before the default ON handlers (11000), after those of the application. */
	private static final int ORDER = 10999;

	public DraftServiceImpl(ApplicationServiceConfig config, CdsRuntime runtime) {
		super(config, runtime);
		// READ runs for every entity at order 10999, so this handler comes before the default READ
		// ON handler at 11000.
		on(new String[] { EVENT_READ }, new String[] { "*" }, ORDER, c -> read(c.as(CdsReadEventContext.class)));
		// The action handlers use 11000, the same order as the other default ON handlers.
		on(new String[] { EVENT_DRAFT_ACTIVATE }, new String[] { "*" }, 11000, c -> activate(c.as(DraftSaveEventContext.class)));
		on(new String[] { "draftEdit" }, new String[] { "*" }, 11000, c -> edit(c.as(DraftEditEventContext.class)));
		on(new String[] { "draftPrepare" }, new String[] { "*" }, 11000, c -> prepare(c.as(DraftPrepareEventContext.class)));
	}

	/** A DraftServiceImpl for a config whose service has draft-enabled entities, else an ApplicationServiceImpl. */
	public static ApplicationServiceImpl create(ApplicationServiceConfig config, CdsRuntime runtime) {
		// The service definition is the config's model when one is set, otherwise its name. A
		// definition missing from the runtime model, or one with no draft-enabled entity, yields a
		// plain ApplicationServiceImpl.
		String definition = config.getModel() != null ? config.getModel() : config.getName();
		boolean draft = runtime.getCdsModel().findService(definition).map(s -> s.entities().anyMatch(DraftUtils::isDraftEnabled)).orElse(false);
		return draft ? new DraftServiceImpl(config, runtime) : new ApplicationServiceImpl(config, runtime);
	}

	public static DraftServiceImpl downcast(Service service) {
		if (service instanceof DraftServiceImpl draftService) {
			return draftService;
		}
		// Any other service, including a plain ApplicationServiceImpl created for a service
		// without drafts, ends here.
		throw new IllegalStateException("Service '" + service.getName() + "' is not a draft service");
	}

	// ---- draft events

	@Override
	public Result newDraft(CqnInsert insert) {
		DraftNewEventContext context = DraftNewEventContext.create(entityName(insert));
		context.setCqn(insert);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result patchDraft(CqnUpdate update) {
		DraftPatchEventContext context = DraftPatchEventContext.create(entityName(update));
		context.setCqn(update);
		// patchDraft passes an empty list, and saveDraft an empty map, instead of leaving these
		// parameters null.
		context.setCqnValueSets(Collections.emptyList());
		emit(context);
		return context.getResult();
	}

	@Override
	public Result cancelDraft(CqnDelete delete, Iterable<Map<String, Object>> valueSets) {
		DraftCancelEventContext context = DraftCancelEventContext.create(entityName(delete));
		context.setCqn(delete);
		context.setCqnValueSets(valueSets);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result saveDraft(CqnSelect select) {
		DraftSaveEventContext context = DraftSaveEventContext.create(entityName(select));
		context.setCqn(select);
		context.setCqnNamedValues(Collections.emptyMap());
		emit(context);
		return context.getResult();
	}

	@Override
	public Result gcDrafts() {
		DraftGcEventContext context = DraftGcEventContext.create();
		emit(context);
		return context.getResult();
	}

	@Override
	public Result readDraft(CqnSelect select) {
		return readDraft(select, Collections.emptyMap());
	}

	/** Reads inactive rows (DRAFT_READ). */
	public Result readDraft(CqnSelect select, Map<String, Object> cqnNamedValues) {
		DraftReadEventContext context = DraftReadEventContext.create(entityName(select));
		context.setCqn(select);
		context.setCqnNamedValues(cqnNamedValues);
		emit(context);
		return context.getResult();
	}

	/** Reads active rows (ACTIVE_READ). */
	public Result readActive(CqnSelect select, Map<String, Object> cqnNamedValues) {
		ActiveReadEventContext context = ActiveReadEventContext.create(entityName(select));
		context.setCqn(select);
		context.setCqnNamedValues(cqnNamedValues);
		emit(context);
		return context.getResult();
	}

	/** Inserts draft rows (DRAFT_CREATE); hasActiveEntity tells whether they edit an active row. */
	public Result createDraft(CqnInsert insert, boolean hasActiveEntity) {
		DraftCreateEventContext context = DraftCreateEventContext.create(entityName(insert));
		context.setCqn(insert);
		context.setHasActiveEntity(hasActiveEntity);
		emit(context);
		return context.getResult();
	}

	private String entityName(CqnStatement statement) {
		// A one-segment ref names the entity directly. Longer paths, such as Books(1)/chapters,
		// are resolved through the request's model to the entity they end at.
		if (statement.ref().size() == 1) {
			return statement.ref().firstSegment();
		}
		return CdsModelUtils.getEntityPath(statement.ref(), getModel()).targetEntity().getQualifiedName();
	}

	private CdsModel getModel() {
		// The model comes from the current request context rather than from a fixed model.
		return RequestContext.getCurrent(runtime).getModel();
	}

	// ---- READ by scenario

	private void read(CdsReadEventContext context) {
		CqnSelect select = context.getCqn();
		// Null named values are replaced by an empty map, so the readers get a non-null map.
		Map<String, Object> values = context.getCqnNamedValues() != null ? context.getCqnNamedValues() : Collections.emptyMap();
		CdsEntity target = context.getTarget();
		// Without a target, no result is set here.
		if (target == null) {
			return;
		}
		DraftScenarioAnalyzer.AnalysisResult analysis = DraftScenarioAnalyzer.analyze(select, target, context.getModel());
		// With no scenario predicate and ALL_HIDING_DRAFTS, only a draft-enabled target is read
		// through ACTIVE_READ; for any other target, no result is set here.
		if (analysis.predicate() == null && analysis.scenario() == DraftScenarioAnalyzer.Scenario.ALL_HIDING_DRAFTS) {
			if (DraftUtils.isDraftEnabled(target)) {
				context.setResult(readActive(select, values));
			}
			return;
		}
		// Scenario to reader: ALL_HIDING_DRAFTS and UNCHANGED go to the actives reader. The two
		// other-user scenarios go to withDraftsFromOtherUsers, where true marks the locked case.
		// OWN_DRAFT and administrative data reached through an active row go to the inactives
		// reader, with the flag true for the latter. ALL and OTHER go to the merged reader's
		// allScenario, and any remaining scenario goes to a plain merge.
		context.setResult(switch (analysis.scenario()) {
		case ALL_HIDING_DRAFTS -> DraftActivesReader.create(context).allActives(select, values, analysis.predicate(), analysis.ref());
		case UNCHANGED -> DraftActivesReader.create(context).withoutDrafts(select, values, analysis.predicate(), analysis.ref());
		case LOCKED_BY_ANOTHER_USER -> DraftActivesReader.create(context).withDraftsFromOtherUsers(select, values, analysis.predicate(), analysis.ref(), true);
		case UNSAVED_CHANGES_BY_ANOTHER_USER ->
			DraftActivesReader.create(context).withDraftsFromOtherUsers(select, values, analysis.predicate(), analysis.ref(), false);
		case OWN_DRAFT -> DraftInactivesReader.create(context).allInactives(select, values, analysis.predicate(), analysis.ref(), false);
		case DRAFT_ADMINISTRATIVE_DATA_VIA_ACTIVE -> DraftInactivesReader.create(context).allInactives(select, values, analysis.predicate(), analysis.ref(), true);
		case ALL, OTHER -> DraftMergedReader.create(context).allScenario(select, values, analysis.predicate(), analysis.ref());
		default -> DraftMergedReader.create(context).merged(select, values);
		});
	}

	// ---- default ON handlers of the draft actions

	/** Writes the draft with its compositions to the active entity and removes the draft rows. */
	private void activate(DraftSaveEventContext context) {
		// A draft target whose name ends in DRAFT_SUFFIX is mapped to its active entity, so the
		// statements below set IsActiveEntity explicitly.
		CdsEntity entity = activeEntity(context.getTarget());
		Map<String, Object> keys = keys(context.getCqn(), entity);
		// The draft tree is read deeply through DRAFT_READ with IsActiveEntity=false; finding no
		// row means there is nothing to activate.
		Result drafts = readDraft(Select.from(entity).columns(deep(entity, 0)).matching(with(keys, false)));
		if (drafts.rowCount() == 0) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_FOUND, entity.getQualifiedName());
		}
		Map<String, Object> draft = drafts.list().get(0);
		// HasActiveEntity, read from the draft row, decides between updating an existing active
		// row and inserting a new one.
		boolean hasActive = Boolean.TRUE.equals(draft.get(Drafts.HAS_ACTIVE_ENTITY));
		// The draft rows are removed through the CANCEL event before the active write; the data to
		// write is already held in memory.
		cancelDraft(Delete.from(entity).matching(with(keys, false)));
		Map<String, Object> data = strip(draft);
		if (hasActive) {
			run(Update.entity(entity).data(data));
		} else {
			run(Insert.into(entity).entry(data));
		}
		// The result is the active row read back with IsActiveEntity=true.
		context.setResult(run(Select.from(entity).matching(with(keys, true))));
	}

	/** Copies the active row with its compositions into a new draft, unless another user holds one. */
	private void edit(DraftEditEventContext context) {
		CdsEntity entity = activeEntity(context.getTarget());
		Map<String, Object> keys = keys(context.getCqn(), entity);
		// Looks for a draft of these keys across all users, reading only the creator and the last
		// change time.
		Result existing = DraftInactivesReader.create(context).draftsOfAllUsers(
				Select.from(entity).columns(CQL.get("DraftAdministrativeData.CreatedByUser").as("user"),
						CQL.get("DraftAdministrativeData.LastChangeDateTime").as("time")).matching(with(keys, false)));
		if (existing.rowCount() > 0) {
			Map<String, Object> row = existing.list().get(0);
			String user = (String) row.get("user");
			Object time = row.get("time");
			// A draft is expired when its last change is at or before the cancellation threshold:
			// a threshold of 12:00 and a change at 11:59 count as expired. A missing or
			// non-Instant time counts as not expired.
			boolean expired = time instanceof Instant t && !t.isAfter(DraftModifier.getCancellationThreshold(context));
			if (!expired) {
				// A live draft of another user gives DRAFT_LOCKED with that user's name. A live
				// draft of the current user, or one without a creator, gives DRAFT_ALREADY_EXISTS.
				throw user != null && !user.equals(context.getUserInfo().getName())
						? new ErrorStatusException(CdsErrorStatuses.DRAFT_LOCKED, entity.getQualifiedName(), user)
						: new ErrorStatusException(CdsErrorStatuses.DRAFT_ALREADY_EXISTS, entity.getQualifiedName());
			}
			// The expired draft is cancelled as the privileged user, because it can belong to a
			// different user than the current one.
			context.getCdsRuntime().requestContext().privilegedUser().run(r -> {
				cancelDraft(Delete.from(entity).matching(with(keys, false)));
			});
		}
		// The active tree is read deeply through ACTIVE_READ using the keys alone. Its stripped
		// copy is inserted as a draft with hasActiveEntity true.
		Result actives = readActive(Select.from(entity).columns(deep(entity, 0)).matching(keys), Collections.emptyMap());
		if (actives.rowCount() == 0) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_FOUND, entity.getQualifiedName());
		}
		createDraft(Insert.into(entity).entry(strip(actives.list().get(0))), true);
		// The result is the new draft read back with IsActiveEntity=false.
		context.setResult(readDraft(Select.from(entity).matching(with(keys, false))));
	}

	private void prepare(DraftPrepareEventContext context) {
		// Unlike activate and edit, prepare only reads the addressed draft back.
		context.setResult(readDraft(context.getCqn(), context.getCqnNamedValues() != null ? context.getCqnNamedValues() : Collections.emptyMap()));
	}

	private CdsEntity activeEntity(CdsEntity entity) {
		String name = entity.getQualifiedName();
		// A name ending in the suffix has the suffix cut off, and the active entity of that name
		// is looked up in the request's model.
		return name.endsWith(DraftModifier.DRAFT_SUFFIX)
				? getModel().getEntity(name.substring(0, name.length() - DraftModifier.DRAFT_SUFFIX.length()))
				: entity;
	}

	/** The key values that the statement addresses, without IsActiveEntity. */
	private Map<String, Object> keys(CqnSelect select, CdsEntity entity) {
		// For example, Books(ID=1,IsActiveEntity=false) yields {ID=1}. An empty map, or a null key
		// value, means no single entity is addressed, which is reported as not found.
		Map<String, Object> keys = new HashMap<>(CdsModelUtils.getEntityPath(select, getModel()).targetKeyValues());
		keys.remove(Drafts.IS_ACTIVE_ENTITY);
		if (keys.isEmpty() || keys.containsValue(null)) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_FOUND, entity.getQualifiedName());
		}
		return keys;
	}

	private static Map<String, Object> with(Map<String, Object> keys, boolean isActiveEntity) {
		// Builds a new map, so the caller's keys stay unchanged: {ID=1} with false becomes {ID=1,
		// IsActiveEntity=false}.
		Map<String, Object> result = new HashMap<>(keys);
		result.put(Drafts.IS_ACTIVE_ENTITY, isActiveEntity);
		return result;
	}

	/** All columns and, nested, the compositions. */
	private static List<CqnSelectListItem> deep(CdsEntity entity, int depth) {
		List<CqnSelectListItem> items = new ArrayList<>();
		items.add(CQL.star());
		// Composition expands stop below depth 10, which also bounds cyclic compositions. Entities
		// at depth 10 get their columns but no further expands.
		if (depth < 10) {
			entity.compositions().forEach(c -> items.add(CQL.to(c.getName())
					.expand(deep(c.getType().as(CdsAssociationType.class).getTarget(), depth + 1).toArray(new CqnSelectListItem[0]))));
		}
		return items;
	}

	/** A copy without the draft elements, at any depth. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> strip(Map<String, Object> data) {
		// LinkedHashMap keeps the key order of the input.
		Map<String, Object> result = new LinkedHashMap<>();
		data.forEach((k, v) -> {
			// Nested maps, and maps inside collections, are stripped recursively. Other values and
			// other collection elements are kept as they are.
			if (!Drafts.ELEMENTS.contains(k)) {
				if (v instanceof Map<?, ?> m) {
					v = strip((Map<String, Object>) m);
				} else if (v instanceof Collection<?> c) {
					v = c.stream().map(x -> x instanceof Map<?, ?> m ? strip((Map<String, Object>) m) : x).toList();
				}
				result.put(k, v);
			}
		});
		return result;
	}
}
