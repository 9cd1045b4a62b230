/*
 * Adds audit logging of personal-data reads to every application service. Before a read, the
 * select is resolved (key placeholders and star), then copied through a PersonalDataModifier that
 * adds personal-data metadata. A PersonalDataAnalyzerAccess is built from the modifier's sensitive
 * elements, and the two handlers share it through the event context. After the read, the analyzer
 * sees the result rows and its accesses go to the default audit log service. The added "@audit:"
 * entries, and any nested maps left empty once they are gone, are then stripped from the result.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.Result;
import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.auditlog.Access;
import com.sap.cds.services.auditlog.AuditLogService;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.util.CqnStatementUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * A handler for all application services that enhances CQNs with data personality metadata and analyzes if any personal
 * data is returned by the database query. If so, personal data read access is logged by the audit log service.
 */
@ServiceName(value = "*", type = ApplicationService.class)
class ApplicationServicePersonalDataHandler implements EventHandler {

	/**
	 * Context key under which beforeRead hands the analyzer to afterRead; the analyzer's class
	 * name makes it unlikely to clash with other entries.
	 */
	private static final String PD_ANALYZER_ACCESS_KEY = PersonalDataAnalyzerAccess.class.getCanonicalName();
	private final PersonalDataCaches caches;
	private final CdsRuntime runtime;
	private final AuditLogService auditLog;

	ApplicationServicePersonalDataHandler(PersonalDataCaches caches, CdsRuntime runtime) {
		this.caches = Objects.requireNonNull(caches, "caches must not be null");
		this.runtime = Objects.requireNonNull(runtime, "runtime must not be null");
		// Looked up by the name "AuditLogService$Default", the same service whose outbox messages
		// AuditLogOutboxHandler handles.
		this.auditLog = runtime.getServiceCatalog().getService(AuditLogService.class,
				"AuditLogService$Default");
	}

	@Before
	@HandlerOrder(11300)
	protected void beforeRead(CdsReadEventContext context) {
		CdsEntity entity = context.getTarget();
		// The modifier both rewrites the query during the copy and gathers the sensitive elements
		// that the analyzer needs.
		PersonalDataModifier modifier = new PersonalDataModifier(entity, false, caches);
		/*
		 * modify CQN (enhance with data personality metadata)
		 */
		CqnSelect cqnSelect = CQL.copy(modifySelectStatement(entity, context.getCqn()), modifier);
		/*
		 * create analyzer
		 */
		PersonalDataAnalyzerAccess analyzer = new PersonalDataAnalyzerAccess(entity, modifier
				.getSensitiveElements(), caches, runtime);
		// The modified statement is used only when the entity has personal data; otherwise the
		// copy is discarded and the request runs with its original select.
		if (analyzer.hasPersonalData()) {
			context.setCqn(cqnSelect);
			context.put(PD_ANALYZER_ACCESS_KEY, analyzer);
		}
	}

	@After
	@HandlerOrder(-10900)
	protected void afterRead(CdsReadEventContext context) {
		// A null here means beforeRead found no personal data, so the result is returned
		// unchanged.
		PersonalDataAnalyzerAccess pdAnalyzer = (PersonalDataAnalyzerAccess) context.get(PD_ANALYZER_ACCESS_KEY);
		if (pdAnalyzer != null) {
			// Clearing the key makes a second pass over the same context skip analysis, so
			// accesses are logged only once.
			context.put(PD_ANALYZER_ACCESS_KEY, null);
			/*
			 * complete analysis
			 */
			Result result = context.getResult();
			// The analyzer needs the rows, still carrying their "@audit:" metadata, before it can
			// compute accesses, so this must come before the cleanup below.
			pdAnalyzer.setData(context.getResult().list());
			List<Access> accesses = pdAnalyzer.getDataAccesses();
			if (!accesses.isEmpty()) {
				auditLog.logDataAccess(accesses);
			}
			/*
			 * cleanup result
			 */
			DataProcessor.create().action(
					(BiConsumer<CdsStructuredType, Map<String, Object>>) (type, entry) -> entry.keySet()
							.removeIf(k -> k.startsWith("@audit:")))
					.process(result);
			// Stripping "@audit:" keys can leave nested structures empty, e.g. a row {name,
			// address: {"@audit:x": …}} becomes {name, address: {}}, and this call then drops
			// address.
			removeEmptyMaps(result);
		}
	}

	/**
	 * Expands the statement before the modifier copies it, so the modifier sees explicit keys and
	 * columns instead of "?" and "*".
	 */
	private static CqnSelect modifySelectStatement(CdsEntity entity, CqnSelect select) {
		/*
		 * resolve "?" placeholder
		 */
		CqnSelect newSelect = CqnStatementUtils.resolveKeyPlaceholder(entity, select);
		/*
		 * resolve "*"
		 */
		newSelect = CqnStatementUtils.resolveStar(newSelect, entity);
		return newSelect;
	}

	/**
	 * Recursively removes nested map values that are empty after their own cleanup; top-level rows
	 * are never removed, and lists are walked but kept even when empty.
	 */
	private static void removeEmptyMaps(Iterable<? extends Map<String, Object>> result) {
		result.forEach(row -> {
			Iterator<Map.Entry<String, Object>> iter = row.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				if (entry.getValue() instanceof Map) {
					// A single nested map is wrapped in a one-element list so the same row-based
					// recursion applies to it.
					removeEmptyMaps(Arrays.asList((Map<String, Object>) entry.getValue()));
					if (((Map) entry.getValue()).isEmpty()) {
						iter.remove();
					}
				} else if (entry.getValue() instanceof List) {
					List<?> valueList = (List) entry.getValue();
					// Only the first element is checked to decide whether the list holds maps; an
					// empty list or a list of scalars is left as is.
					if (!valueList.isEmpty() && valueList.get(0) instanceof Map) {
						removeEmptyMaps((List) entry.getValue());
					}
				}
			}
		});
	}


}
