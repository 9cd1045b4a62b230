/*
 * Writes audit-log data modification entries for create, update and delete events on any
 * persistence service. For update and delete, a before handler reads the affected rows as they
 * currently are, puts a PersonalDataAnalyzerModification holding that old state into the event
 * context, and the matching after handler takes it out, clears the key and logs what changed.
 * Create needs no before step because the after handler re-reads each created row by its keys. The
 * columns of every re-read come from getItemsForUpdatedData: keys, data subject ids, the personal
 * data fields present in the row, and expansions of the associations the row carries.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.CdsData;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.auditlog.AuditLogService;
import com.sap.cds.services.auditlog.DataModification;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.model.CqnUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Personal data aware handler for persistence service events.
 */
@ServiceName(value = "*", type = PersistenceService.class)
class PersistenceServicePersonalDataHandler implements EventHandler {

	/**
	 * Context key under which a before handler passes its analyzer to the matching after handler;
	 * the class's canonical name keeps it apart from other context entries.
	 */
	private static final String PD_ANALYZER_MODIFICATION_KEY = PersonalDataAnalyzerModification.class.getCanonicalName();

	private final PersonalDataCaches caches;
	private final CdsRuntime runtime;

	private final AuditLogService auditLog;

	PersistenceServicePersonalDataHandler(PersonalDataCaches caches, CdsRuntime runtime) {
		this.caches = Objects.requireNonNull(caches, "caches must not be null");
		this.runtime = Objects.requireNonNull(runtime, "runtime must not be null");

		// Looked up once at construction by its fixed name; every after handler sends its
		// modifications to this service.
		this.auditLog = runtime.getServiceCatalog().getService(AuditLogService.class, "AuditLogService$Default");
	}

	@After
	@HandlerOrder(-10900)
	protected void afterCreate(CdsCreateEventContext context) {
		// A create without a result has no rows to analyze, so nothing is logged.
		if(context.getResult() != null) {
			// get the created entity, possibly enriched with yet unknown key values
			// but without newly resolved associated target entities
			// without new data we don't need to check any association
			CdsEntity entity = context.getTarget();
			// The analyzer is first built on the result rows only to decide whether personal data
			// is involved; setData later replaces those rows with the re-read database state.
			PersonalDataAnalyzerModification pdAnalyzer = new PersonalDataAnalyzerModification(entity, context.getResult().list(), caches, runtime);

			// if the created entity has personal data related to it
			if (pdAnalyzer.hasPersonalData()) {
				List<CdsData> data = new ArrayList<>();
				for(CdsData row : context.getResult().list()) {
					// get the newly created entity from the db
					Map<String, Object> matcher = caches.getMeta(entity).getKeys(row);
					// Columns are derived from this single row, so the select asks only for keys,
					// data subject ids, the personal fields the row contains and expansions of the
					// associations it carries.
					Select<StructuredType<?>> select = Select.from(entity).matching(matcher).columns(getItemsForUpdatedData(entity, Arrays.asList(row)));
					Result result = context.getService().run(select);
					data.addAll(result.list());
				}

				// From here on the analyzer works on database state, including generated values,
				// rather than on the request payload.
				pdAnalyzer.setData(data);
				List<DataModification> modifications = pdAnalyzer.getDataModifications();
				if (!modifications.isEmpty()) {
					auditLog.logDataModification(modifications);
				}
			}
		}
	}

	@Before
	@HandlerOrder(11300)
	protected void beforeUpdate(CdsUpdateEventContext context, List<CdsData> newData) {
		// An empty payload stores no analyzer, so afterUpdate finds nothing in the context and
		// logs nothing.
		if (!newData.isEmpty()) {
			CdsEntity entity = context.getTarget();
			PersonalDataAnalyzerModification pdAnalyzer = new PersonalDataAnalyzerModification(entity, newData, caches, runtime);
			if (pdAnalyzer.hasPersonalData()) {
				List<CdsData> oldData = new ArrayList<>();
				for (CdsData row : newData) {
					// get persistent entity as it is before the update
					Select<?> select = createSelectFromUpdate(context, row);
					Result result = context.getService().run(select);
					oldData.addAll(result.list());
				}

				pdAnalyzer.setOldData(oldData);
				// The analyzer is stored only when personal data is involved; a null lookup in
				// afterUpdate then means there is nothing to log.
				context.put(PD_ANALYZER_MODIFICATION_KEY, pdAnalyzer);
			}
		}
	}

	@After
	@HandlerOrder(-10900)
	protected void afterUpdate(CdsUpdateEventContext context) {
		PersonalDataAnalyzerModification pdAnalyzer = (PersonalDataAnalyzerModification) context.get(PD_ANALYZER_MODIFICATION_KEY);
		if (pdAnalyzer != null && context.getResult().rowCount() > 0) { // if rowCount is 0, nothing was updated so no need to check for a modification.
			// Clearing the key consumes the analyzer, so it is used once per event.
			context.put(PD_ANALYZER_MODIFICATION_KEY, null);
			
			// if the updated entity has personal data related to it
			List<CdsData> data = new ArrayList<>();
			// The new state is read row by row with selects built the same way as in beforeUpdate,
			// so old and new data are comparable.
			for(CdsData row : context.getResult().list()) {
				Select<?> select = createSelectFromUpdate(context, row);
				Result result = context.getService().run(select);
				data.addAll(result.list());
			}
			
			pdAnalyzer.setData(data);
			List<DataModification> modifications = pdAnalyzer.getDataModifications();
			if (!modifications.isEmpty()) {
				auditLog.logDataModification(modifications);
			}
		}
	}

	@Before
	@HandlerOrder(11300)
	protected void beforeDelete(CdsDeleteEventContext context) {
		CdsEntity entity = context.getTarget();

		// Entities without deleted personal data get no snapshot, and afterDelete then logs
		// nothing for them.
		if (caches.getUtils(entity).hasPersonalDataDeleted()) {
			// even if we have no data, we have the names
			PersonalDataAnalyzerModification pdAnalyzer = new PersonalDataAnalyzerModification(entity, caches, runtime);

			// we need to expand also the composition children ... find them and add to the columns
			CqnSelect selectEntity = CqnUtils.toSelect(context.getCqn()).columns(caches.getUtils(entity).expandCompositionsForDelete());
			// The select is first given concrete keys and columns by modifySelectStatement, then
			// copied through a PersonalDataModifier before it runs.
			PersonalDataModifier modifier = new PersonalDataModifier(entity, true, caches);
			CqnSelect select = CQL.copy(modifySelectStatement(entity, selectEntity), modifier);
			// The rows have to be read here because they no longer exist once the delete has run.
			List<Row> oldData = context.getService().run(select).list();

			pdAnalyzer.setOldData(oldData);
			context.put(PD_ANALYZER_MODIFICATION_KEY, pdAnalyzer);
		}
	}

	@After
	@HandlerOrder(-10900)
	protected void afterDelete(CdsDeleteEventContext context) {
		PersonalDataAnalyzerModification pdAnalyzer = (PersonalDataAnalyzerModification) context.get(PD_ANALYZER_MODIFICATION_KEY);
		if (pdAnalyzer != null) {
			context.put(PD_ANALYZER_MODIFICATION_KEY, null);
		
			// For a delete, setData is never called, so the modifications are computed from the
			// old data alone.
			List<DataModification> modifications = pdAnalyzer.getDataModifications();
			if (!modifications.isEmpty()) {
				auditLog.logDataModification(modifications);
			}
		}
	}

	/**
	 * Builds the read for one updated row. If the row carries key values, the select matches on
	 * them and returns that row; if it has none, the update's target reference and where clause
	 * are reused, so the select can return every row the update touched.
	 */
	private Select<?> createSelectFromUpdate(CdsUpdateEventContext context, CdsData row) {
		CdsEntity entity = context.getTarget();

		Map<String, Object> matcher = caches.getMeta(entity).getKeys(row);
		List<CqnSelectListItem> itemsToSelect = getItemsForUpdatedData(entity, Arrays.asList(row));
		Select<?> select;
		if (!matcher.isEmpty()) {
			select = Select.from(entity).matching(matcher).columns(itemsToSelect);
		} else {
			// the data contains no keys, so create a select from the update
			CqnUpdate update = context.getCqn();
			select = Select.from(update.ref()).columns(itemsToSelect);
			update.where().ifPresent(select::where);
		}

		return select;
	}

	/**
	 * Builds the select list recursively. Keys and data subject ids are always included, and a
	 * null row adds every personal data name. For a non-null row, simple and arrayed elements are
	 * added only when they are personal data. Association values are gathered per association name
	 * into one list of maps, and the target entity is then expanded with the same logic. Example:
	 * {ID:1, name:"x", notes:"y", addresses:[{…},{…}]} with only name personal gives the data
	 * subject ids, ID, name and an expand of addresses built from both address maps.
	 */
	private List<CqnSelectListItem> getItemsForUpdatedData(CdsEntity entity, Iterable<? extends Map<String, Object>> dataList) {
		List<CqnSelectListItem> items = new LinkedList<>();

		Set<String> fieldsToSelect = new HashSet<>();
		entity.keyElements().forEach(key -> fieldsToSelect.add(key.getName()));

		caches.getUtils(entity).resolveDataSubjectId().forEach(items::add);

		// in association only list data is allowed!
		Map<String, List<Map<String, Object>>> associations = new HashMap<>();
		for (Map<String, Object> dataRow : dataList) {
			if (dataRow == null) { // on Insert
				fieldsToSelect.addAll(caches.getMeta(entity).getPersonalDataNames());
			} else {
				for (Map.Entry<String, Object> entry : dataRow.entrySet()) {
					// Every key in the row must name an element of the entity.
					CdsType type = entity.getElement(entry.getKey()).getType();
					if (type.isSimple() || type.isArrayed()) {
						// the dataRow contains only the updated data fields which may not be personal data
						Set<String> personalDataFields = caches.getMeta(entity).getPersonalDataNames();
						if (personalDataFields.contains(entry.getKey())) {
							fieldsToSelect.add(entry.getKey());
						}
					} else if (type.isAssociation()) {
						// A target maximum of "*" marks a to-many association, whose value is
						// treated as a list of maps; otherwise the value is a single map and is
						// wrapped into a list.
						if (type.as(CdsAssociationType.class).getCardinality().getTargetMax().equals("*")) {
							if (!associations.containsKey(entry.getKey())) {
								associations.put(entry.getKey(), new ArrayList<>((List<Map<String, Object>>)entry.getValue()));
							} else {
								associations.get(entry.getKey()).addAll((List<Map<String, Object>>)entry.getValue());
							}
						} else {
							if (!associations.containsKey(entry.getKey())) {
								// change data map to list
								associations.put(entry.getKey(), new ArrayList<>(Collections.singleton((Map<String, Object>)entry.getValue())));
							} else {
								associations.get(entry.getKey()).add((Map<String, Object>)entry.getValue());
							}
						}
					}
				}
			}
		}
		// The set drops duplicates, so a key that is also personal data is selected once; its
		// iteration order is not fixed.
		fieldsToSelect.forEach(field -> items.add(CQL.get(field)));

		// we need to add all associations with all properties for this, because we do not know which part of an association data was changed
		associations.forEach((assoc, entries) -> {
			// The collected rows of each association are processed against its target entity, so
			// the expand depth follows how deeply the data is nested.
			List<CqnSelectListItem> toExpand = getItemsForUpdatedData(entity.getTargetOf(assoc), entries);
			if (toExpand != null) {
				items.add(CQL.to(assoc).expand(toExpand));
			}
		});

		return items;
	}
	/**
	 * Replaces key placeholders and then expands the star, so the delete snapshot selects concrete
	 * columns of the entity.
	 */
	private static CqnSelect modifySelectStatement(CdsEntity entity, final CqnSelect select) {
		CqnSelect newSelect = CqnStatementUtils.resolveKeyPlaceholder(entity, select);
		newSelect = CqnStatementUtils.resolveStar(newSelect, entity);
		return newSelect;
	}
}
