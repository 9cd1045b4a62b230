/*
 * Builds audit-log access entries for reads of sensitive data. The map passed in links entity
 * qualified names to the element references that were read. getDataAccesses walks the rows given
 * through setData with a DataProcessor, visiting the entity and its nested data. For each row of
 * an entity in the map, it emits one Access that lists the read elements marked sensitive, but
 * only when read logging is enabled.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.auditlog.Access;
import com.sap.cds.services.auditlog.Attribute;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Analyzer for personal data access
 */
class PersonalDataAnalyzerAccess extends PersonalDataAnalyzer {

	private final Map<String, Pair<CdsStructuredType, List<CqnElementRef>>> accessedSensitiveElements;

	PersonalDataAnalyzerAccess(CdsEntity entity, Map<String, Pair<CdsStructuredType, List<CqnElementRef>>> accessedSensitiveElements, PersonalDataCaches caches, CdsRuntime runtime) {
		super(entity, caches, runtime);
		this.accessedSensitiveElements = Objects.requireNonNull(accessedSensitiveElements, "accessedSensitiveElements must not be null");
	}

	@Override
	boolean hasPersonalData() {
		// An empty map means no sensitive element was read, so no access needs logging.
		return !accessedSensitiveElements.isEmpty();
	}

	List<Access> getDataAccesses() {
		List<Access> accesses = new ArrayList<>();

		// The callback runs for the root entity and for each nested level of the data; data must
		// be set beforehand.
		DataProcessor.create().action(new DataProcessor.Action() {
			@SuppressWarnings("unchecked")
			@Override
			public void entries(Path path, CdsElement element, CdsStructuredType currentEntity, Iterable<Map<String, Object>> dataList) {
				PersonalDataMeta meta = getMeta(currentEntity);
				if (meta == null) {
					return;
				}

				if (personalData.getLogRead().isEnabled()) {
					if (accessedSensitiveElements.containsKey(currentEntity.getQualifiedName())) {
						// list of node/element pairs
						Set<String> accessedList = accessedSensitiveElements.get(currentEntity.getQualifiedName()).getRight().stream().map(CqnReference::lastSegment).collect(Collectors.toSet());

						// The attributes are computed once per entity, and the same list is shared
						// by the Access entries of all its rows.
						List<Attribute> attributes = createAttributes(accessedList, meta);

						for (Map<String, Object> dataRow : dataList) {
							// if we have no attributes, there is no reason to log something.
							if(!attributes.isEmpty()) {
								Access access = Access.create();
								access.setDataObject(createDataObject(dataRow, meta));
								access.setAttributes(attributes);
								access.setDataSubject(createDataSubject(dataRow, meta));
								accesses.add(access);
							}
						}
					}
				}
			}
		}).process(data, entity);

		return accesses;
	}

	private List<Attribute> createAttributes(Collection<String> accessedElements, PersonalDataMeta meta) {
		Set<String> sensitiveDataNames = meta.getSensitiveDataNames();
		// Keeps only names that the entity's metadata marks as sensitive. Example: reading ID,
		// name and email where only email is sensitive yields a single attribute, email. An empty
		// result suppresses logging for these rows.
		return accessedElements.stream().filter(sensitiveDataNames::contains).map(element -> {
			Attribute attribute = Attribute.create();
			attribute.setName(element);
			return attribute;
		}).toList();
	}
}
