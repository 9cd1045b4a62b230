/*
 * Turns the difference between new and old rows of an entity into audit-log data modifications for
 * personal-data elements, and also checks whether given rows carry any personal elements.
 * getDataModifications runs a deep diff of data against oldData. Its filter only lets through
 * elements that the target entity's metadata lists as personal, plus whole rows and associations
 * of entities that have personal data. Matches go to a visitor that builds one modification per
 * path. Data and old data must be set before getDataModifications is called, and the insert,
 * update and delete log flags decide which kinds of entries are produced.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.CdsData;
import com.sap.cds.impl.DataProcessor;
import com.sap.cds.impl.diff.CdsDiffProcessor;
import com.sap.cds.impl.diff.DiffProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.auditlog.Action;
import com.sap.cds.services.auditlog.ChangedAttribute;
import com.sap.cds.services.auditlog.DataModification;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.stream.StreamSupport;

class PersonalDataAnalyzerModification extends PersonalDataAnalyzer {

	private List<? extends Map<String, Object>> oldData;

	PersonalDataAnalyzerModification(CdsStructuredType entity, PersonalDataCaches caches, CdsRuntime runtime) {
		super(entity, caches, runtime);
	}

	PersonalDataAnalyzerModification(CdsEntity entity, List<? extends Map<String, Object>> data, PersonalDataCaches caches,
			CdsRuntime runtime) {
		this(entity, caches, runtime);
		setData(data);
	}

	public void setOldData(List<? extends CdsData> oldData) {
		this.oldData = oldData;
	}

	/**
	 *
	 * @return list of {@link DataModification DataModifications}, empty if no
	 *         modification necessary, i.e. no personal/sensitive data found
	 */
	public List<DataModification> getDataModifications() {
		// A null flag counts as disabled, so unless at least one flag is exactly TRUE nothing is
		// diffed and an empty list comes back.
		if (!Boolean.TRUE.equals(personalData.getLogInsert().isEnabled())
				&& !Boolean.TRUE.equals(personalData.getLogUpdate().isEnabled())
				&& !Boolean.TRUE.equals(personalData.getLogDelete().isEnabled())) {
			return Collections.emptyList();
		}

		DataToModifications visitor = new DataToModifications(caches);

		// A null element or an association stands for a whole row, which passes if its target
		// entity has any personal data. A plain element passes only by name; for example "email"
		// passes if it is in the personal names set, while "createdAt" does not.
		DiffProcessor.create().forDeepTraversal().add((path, element, type) -> {
			PersonalDataMeta meta = visitor.metadataProvider.getMeta(path.target().entity());
			if (element == null || element.getType().isAssociation()) {
				return meta.hasPersonalData();
			}
			return meta.getPersonalDataNames().contains(element.getName());
		}, visitor).process(data, oldData, entity);

		return visitor.getResult();
	}

	/**
	 * Checks whether the data contains elements annotated as personal data. If no
	 * data is set, only the metadata of the entity is checked.
	 *
	 * @return {@code true} if personal data is contained, otherwise {@code false}
	 */
	@Override
	public boolean hasPersonalData() {
		// With data set, only element names actually present as row keys count, so a row holding
		// just its ID yields false even when the entity declares personal elements.
		if (data != null) {
			return hasPersonalData(entity, data);
		}
		return getMeta(entity).hasPersonalData();
	}

	/**
	 * Walks the data deeply and checks every group of rows against the metadata of its own type.
	 * The AtomicBoolean lets the anonymous action set the result, and once it is true later groups
	 * skip the stream check.
	 */
	private boolean hasPersonalData(CdsStructuredType entity, Iterable<? extends Map<String, Object>> data) {
		AtomicBoolean hasPersonalData = new AtomicBoolean(false);
		DataProcessor.create().action(new DataProcessor.Action() {
			@Override
			public void entries(Path path, CdsElement element, CdsStructuredType type,
					Iterable<Map<String, Object>> dataList) {
				PersonalDataMeta meta = PersonalDataAnalyzerModification.this.getMeta(type);
				// Types without metadata are skipped rather than treated as personal.
				if (meta != null) {
					Set<String> personal = meta.getPersonalDataNames();
					// A key present in a row counts even when its value is null.
					if (!hasPersonalData.get() && meta.hasPersonalData() && StreamSupport
							.stream(dataList.spliterator(), false).anyMatch(
									dataRow -> dataRow.keySet().stream().anyMatch(personal::contains))) {
						hasPersonalData.set(true);
					}
				}
			}
		}).process(data, entity);
		return hasPersonalData.get();
	}

	/**
	 * Results are keyed by Path, so several changed elements of the same row collect into one
	 * UPDATE entry, while added and removed rows put a fresh entry for their path.
	 */
	private class DataToModifications implements CdsDiffProcessor.DiffVisitor {
		private final PersonalDataCaches metadataProvider;
		private final Map<Path, DataModification> result = new HashMap<>();

		DataToModifications(PersonalDataCaches metadataProvider) {
			this.metadataProvider = metadataProvider;
		}

		@Override
		public void changed(Path path, CdsElement element, Object newValue, Object oldValue) {
			if (Boolean.TRUE.equals(personalData.getLogUpdate().isEnabled())) {
				// The first change at a path creates the UPDATE, with the data object and data
				// subject taken from the path target's values; later changes at that path only
				// append attributes.
				DataModification modification = result.computeIfAbsent(path, p -> newModification(Action.UPDATE,
						p.target().values(), metadataProvider.getMeta(p.target().entity())));

				ChangedAttribute attribute = ChangedAttribute.create();
				attribute.setName(element.getName());
				// Null values leave the attribute value unset instead of storing the text "null".
				if (newValue != null) {
					attribute.setNewValue(newValue.toString());
				}
				if (oldValue != null) {
					attribute.setOldValue(oldValue.toString());
				}
				modification.getAttributes().add(attribute);
			}
		}

		@Override
		public void added(Path path, CdsElement association, Map<String, Object> newValue) {
			if (Boolean.TRUE.equals(personalData.getLogInsert().isEnabled())) {
				PersonalDataMeta meta = metadataProvider.getMeta(path.target().entity());
				DataModification modification = newModification(Action.CREATE, newValue, meta);
				withAttributes(modification, newValue, meta, ChangedAttribute::setNewValue);
				result.put(path, modification);
			}
		}

		@Override
		public void removed(Path path, CdsElement association, Map<String, Object> oldValue) {
			if (Boolean.TRUE.equals(personalData.getLogDelete().isEnabled())) {
				PersonalDataMeta meta = metadataProvider.getMeta(path.target().entity());
				DataModification modification = newModification(Action.DELETE, oldValue, meta);
				withAttributes(modification, oldValue, meta, ChangedAttribute::setOldValue);
				result.put(path, modification);
			}
		}

		/**
		 * Returns a new list whose order follows HashMap iteration, not the order of the data.
		 */
		public List<DataModification> getResult() {
			return new LinkedList<>(result.values());
		}

		private void withAttributes(DataModification modification, Map<String, Object> data, PersonalDataMeta meta,
				BiConsumer<ChangedAttribute, String> action) {

			// Keeps only personal elements whose value in the row is non-null, each converted with
			// toString, and replaces the empty list set by newModification.
			modification.setAttributes(meta.getPersonalDataNames().stream()
					.filter(e -> data.get(e) != null)
					.map(e -> {
						ChangedAttribute attribute = ChangedAttribute.create();
						attribute.setName(e);
						action.accept(attribute, data.get(e).toString());
						return attribute;
					})
					.toList());
		}

		/**
		 * The attribute list starts as a mutable LinkedList so that changed can append to it.
		 */
		private DataModification newModification(Action action, Map<String, Object> data, PersonalDataMeta meta) {
			DataModification modification = DataModification.create();
			modification.setAction(action);
			modification.setDataObject(createDataObject(data, meta));
			modification.setDataSubject(createDataSubject(data, meta));
			modification.setAttributes(new LinkedList<>());
			return modification;
		}
	}
}
