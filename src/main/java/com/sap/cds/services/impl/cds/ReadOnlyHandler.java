/*
 * Strips read-only elements from the payloads of write events in two passes over the same data.
 * The first pass removes statically read-only elements from every entry. For non-insert statements
 * it also collects the keys of entries whose entity has expression-valued @readonly elements. One
 * select per such entity then evaluates those expressions for the collected keys against the
 * active table or its _drafts table. The second pass removes from each entry the elements whose
 * expression was true for its keys. The per-entity expression lists are cached per tenant.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.TenantAwareCache;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Removes read-only elements from the data of CREATE, UPDATE, UPSERT and
 * draft NEW / PATCH events. This handler changes the data of the statements!
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class ReadOnlyHandler implements EventHandler {

	/**
	 * Alias prefix for the evaluated expressions, so their result columns can be told apart from
	 * key columns. Stripping it gives back the element name.
	 */
	private static final String READONLY_PREFIX = "@readonly_";

	private final CdsProperties cdsProperties;
	private final PersistenceService db;
	private final TenantAwareCache<Map<CdsEntity, List<CqnSelectListValue>>, CdsModel> annotationCache;

	public ReadOnlyHandler(CdsRuntime runtime) {
		this.cdsProperties = runtime.getEnvironment().getCdsProperties();
		this.db = runtime.getServiceCatalog().getService(PersistenceService.class, "PersistenceService$Default");
		this.annotationCache = TenantAwareCache.create(ConcurrentHashMap::new, runtime);
	}

	@Before(event = { "CREATE", "UPDATE", "UPSERT", "DRAFT_NEW", "DRAFT_PATCH" })
	@HandlerOrder(-10400)
	public void cleanReadOnlyFields(EventContext context, CqnStatement cqn) {
		boolean enforceReadonlyOnDrafts = context.getCdsRuntime().getEnvironment().getCdsProperties().getDrafts()
				.isEnforceReadonly();
		// Draft events are ignored entirely unless the drafts enforce-readonly property is set.
		if (!enforceReadonlyOnDrafts && context.getEvent().startsWith("DRAFT_")) {
			return;
		}

		// a "@readonly = false" hint disables the read-only checks
		boolean skipReadonly = Boolean.FALSE.equals(cqn.hints().get("@readonly"));

		Map<CdsEntity, List<CqnSelectListValue>> annotationsPerEntity = annotationCache.findOrCreate();
		Map<CdsEntity, List<Map<String, Object>>> keysPerEntity = new HashMap<>();

		List<Map<String, Object>> dataList = CdsServiceUtils.getEntities(context);

		// static code checks
		DataProcessor.create()
				.bulkAction((type, entries) -> {
					// Dynamic checks need stored rows, so they are skipped for inserts and when
					// the hint turns read-only checks off.
					if (type instanceof CdsEntity && !(cqn.isInsert()) && !skipReadonly) {
						CdsEntity entity = (CdsEntity) type;
						List<CqnSelectListValue> readonlyExpressions = annotationsPerEntity.computeIfAbsent(entity,
								this::collectReadonlyExpressions);
						if (!readonlyExpressions.isEmpty()) {
							List<Map<String, Object>> keyValues = keysPerEntity.computeIfAbsent(entity, t -> new ArrayList<>());
							Set<String> keyNames = CdsModelUtils.concreteKeyNames(type);
							entries.forEach(entry -> ConstraintAssertionHandler.addKeysTo(keyNames, entry, keyValues));
						}
					}
					// Static removal runs for every entry of every type the processor visits,
					// inserts included.
					for (Map<String, Object> entry : entries) {
						type.elements()
								.filter(element -> isStaticallyReadOnly(element, context.getEvent(), skipReadonly, entry))
								.forEach(e -> entry.remove(e.getName()));
					}
				})
				.process(dataList, context.getTarget());

		Map<CdsStructuredType, Map<Map<String, Object>, List<String>>> dynamicReadonlyPerEntity = new HashMap<>(
				keysPerEntity.size());

		// db checks
		keysPerEntity.forEach((entity, keyValues) -> {
			// An entity with expressions but no collected keys needs no query.
			if (keyValues.isEmpty()) {
				return;
			}

			List<Selectable> selectables = new ArrayList<>(annotationsPerEntity.get(entity));
			// Key column names come from the first collected key map, and every map in the list is
			// treated as having the same names.
			List<String> keyElements = new ArrayList<>(keyValues.get(0).keySet());
			keyElements.forEach(keyElement -> selectables.add(CQL.get(keyElement)));
			// Draft events evaluate the expressions on the draft table, which is named by
			// appending _drafts.
			String entityName = context.getEvent().startsWith("DRAFT_")
					? entity.getQualifiedName() + "_drafts"
					: entity.getQualifiedName();
			CqnSelect query = Select.from(entityName)
					.columns(selectables)
					.where(CQL.in(keyElements, keyValues));

			Result readonlyResult = db.run(query);
			readonlyResult.forEach(row -> {
				// The key map is rebuilt from the row so it can be found again with the key map
				// built from each entry in the removal pass.
				Map<String, Object> keys = new HashMap<>(keyElements.size());
				List<String> dynamicReadonly = new ArrayList<>(selectables.size() - keyElements.size());
				row.forEach((k, v) -> {
					// Example: an expression on element price is selected as @readonly_price; a
					// row value of true adds price to that row's read-only list.
					if (k.startsWith(READONLY_PREFIX) && Boolean.TRUE.equals(v)) {
						dynamicReadonly.add(k.substring(READONLY_PREFIX.length()));
					} else if (keyElements.contains(k) ) {
						keys.put(k, v);
					}
				});

				// Only rows with at least one expression evaluating to true are recorded.
				if (!dynamicReadonly.isEmpty()) {
					dynamicReadonlyPerEntity
							.computeIfAbsent(entity, e -> new HashMap<>(keyValues.size()))
							.put(keys, dynamicReadonly);
				}
			});
		});

		// No expression evaluated to true for any key, so the second pass over the data is
		// skipped.
		if (dynamicReadonlyPerEntity.isEmpty()) {
			return;
		}

		// actual removal
		DataProcessor.create()
				.bulkAction((type, entries) -> {
					Map<Map<String, Object>, List<String>> dynamicReadonly = dynamicReadonlyPerEntity.get(type);
					if (dynamicReadonly == null) {
						return;
					}
					Set<String> keyNames = CdsModelUtils.concreteKeyNames(type);
					entries.forEach(entry -> {
						// Lookup needs the same key names and equal values as the map built from
						// the database row. Entries whose keys differ, or are missing, keep all
						// their elements.
						Map<String, Object> keyValues = keyNames.stream()
								.collect(HashMap::new, (map, keyName) -> map.put(keyName, entry.get(keyName)), HashMap::putAll);
						List<String> readonlyElements = dynamicReadonly.get(keyValues);
						if (readonlyElements != null) {
							readonlyElements.forEach(entry::remove);
						}
					});
				})
				.process(dataList, context.getTarget());
	}

	private List<CqnSelectListValue> collectReadonlyExpressions(CdsStructuredType type) {
		List<CqnSelectListValue> readonlyExpressions = new ArrayList<>();

		type.elements().forEach(e -> {
			if (CdsAnnotations.READONLY.isExpression(e)) {
				readonlyExpressions.add(CdsAnnotations.READONLY.asPredicate(e).as(READONLY_PREFIX + e.getName()));
			}
		});

		return readonlyExpressions;
	}

	public boolean isStaticallyReadOnly(CdsElement element, String event, boolean skipReadonly, Map<String, Object> map) {
		if (CdsAnnotations.ON_UPDATE.getOrDefault(element) != null || CdsAnnotations.ON_INSERT.getOrDefault(element) != null) {
			return true;
		}

		if (CdsAnnotations.READONLY.isExpression(element)) {
			return false;
		}

		//We ignore @readonly, if "@readonly = false" was sent.
		if (!skipReadonly && (isElementAnnotatedWithStaticReadonly(element)
				|| CdsAnnotations.FIELD_CONTROL_READONLY.isTrue(element)
				|| (CdsAnnotations.COMMON_FIELDCONTROL.getOrDefault(element) instanceof Map<?, ?> commonFieldControl && "ReadOnly".equals(commonFieldControl.get("#"))))) {
			return true;
		}
		// Key fields are allowed; other fields annotated with @Core.Computed
		// are rejected unless "@readonly = false" was sent.
		if (!element.isKey()) {
			if (!skipReadonly && CdsAnnotations.CORE_COMPUTED.isTrue(element)) {
				return true;
			}
			// It is allowed to write immutable fields in draft
			boolean coreImmutable = CdsAnnotations.CORE_IMMUTABLE.isTrue(element);
			// Example: an UPDATE entry with HasActiveEntity = false keeps its immutable fields.
			// When HasActiveEntity is absent, it does not equal false, so the immutable field is
			// removed.
			return coreImmutable && "UPDATE".equals(event) && !Boolean.FALSE.equals(map.get("HasActiveEntity"));
		}

		return false;
	}

	/**
	 * Besides the element's own annotation, an association counts as read-only when its target
	 * entity is annotated read-only and the deep entity read-only query property is enabled.
	 */
	private boolean isElementAnnotatedWithStaticReadonly(CdsElement element) {
		if (CdsAnnotations.READONLY.isTrue(element)) {
			return true;
		}
		if (element.getType().isAssociation()
				&& cdsProperties.getQuery().getDeepEntityReadonly().isEnabled()) {
			CdsEntity targetType = element.getType().as(CdsAssociationType.class).getTarget();
			return CdsAnnotations.READONLY.isTrue(targetType);
		}

		return false;
	}
}
