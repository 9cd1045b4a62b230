/*
 * Base for audit-log analyzers: it holds the entity, the caches, the personal-data settings and
 * the rows to analyze, and turns a row into audit-log data objects and data subjects. Subclasses
 * decide hasPersonalData and build their entries with createDataObject and createDataSubject. Id
 * values are looked up in a row under an alias first and then under the plain element name. The
 * data subject is found by following data subject associations from the row's entity until an
 * entity marked as a data subject is reached.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.auditlog.DataObject;
import com.sap.cds.services.auditlog.DataSubject;
import com.sap.cds.services.auditlog.KeyValuePair;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract audit log insight analyzer class
 */
abstract class PersonalDataAnalyzer {

	private static final Logger logger = LoggerFactory.getLogger(PersonalDataAnalyzer.class);

	protected final CdsStructuredType entity;
	protected final PersonalDataCaches caches;
	/**
	 * Read from configuration; it decides whether createDataSubject throws or only logs a warning
	 * when no data subject is found.
	 */
	protected final boolean throwOnMissingDataSubject;

	/**
	 * Stays null until setData is called, so subclasses need it set before they analyze anything.
	 */
	protected List<? extends Map<String, Object>> data;

	protected final CdsProperties.AuditLog.PersonalData personalData;

	protected PersonalDataAnalyzer(CdsStructuredType entity, PersonalDataCaches caches, CdsRuntime runtime) {
		this.entity = Objects.requireNonNull(entity, "entity must not be null");
		this.caches = Objects.requireNonNull(caches, "caches must not be null");

		throwOnMissingDataSubject = runtime.getEnvironment().getCdsProperties().getAuditLog().getPersonalData().isThrowOnMissingDataSubject();
		this.personalData = runtime.getEnvironment().getCdsProperties().getAuditLog().getPersonalData();
	}

	abstract boolean hasPersonalData();

	public final void setData(List<? extends Map<String, Object>> data) {
		this.data = data;
	}

	protected DataObject createDataObject(Map<String,Object> dataRow, PersonalDataMeta meta) {
		DataObject dataObject = DataObject.create();
		dataObject.setId(createIds(dataRow, meta));
		dataObject.setType(meta.getKey());
		return dataObject;
	}

	/**
	 * With no data subject entity this returns null when not throwing. With an entity but no ids,
	 * it still returns the subject, with an empty id list, after the warning.
	 */
	protected DataSubject createDataSubject(Map<String, Object> dataRow, PersonalDataMeta meta) {
		// find the data subject role and the entity behind that association, assuming only one exists for an entity.
		PersonalDataMeta dsMeta = findDataSubjectMeta(meta);

		if (dsMeta != null) {
			DataSubject dataSubject = DataSubject.create();
			dataSubject.setRole(dsMeta.getDataSubjectRole());
			dataSubject.setType(dsMeta.getKey());

			// The list is empty only when the data subject entity declares no id elements, because
			// createIds adds a pair for every name even when the row holds no value.
			List<KeyValuePair> dsIds = createDataSubjectIds(dataRow, dsMeta);
			if(dsIds.isEmpty()) {
				if (throwOnMissingDataSubject) {
					throw new ErrorStatusException(CdsErrorStatuses.AUDITLOG_DATA_SUBJECT_MISSING, meta.getKey());
				} else {
					logger.warn("No data subject instance was found.");
				}
			}
			dataSubject.setId(dsIds);

			return dataSubject;
		} else {
			if (throwOnMissingDataSubject) {
				throw new ErrorStatusException(CdsErrorStatuses.AUDITLOG_DATA_SUBJECT_MISSING, meta.getKey());
			} else {
				logger.warn("No data subject entity was found for data object {}.", meta.getKey());
			}
		}
		return null;
	}

	private List<KeyValuePair> createIds(Map<String, Object> dataRow, PersonalDataMeta meta) {
		return createIds(dataRow, meta.getKeyNames().stream(), PersonalDataUtils::getKeyAlias);
	}

	private List<KeyValuePair> createDataSubjectIds(Map<String, Object> dataRow, PersonalDataMeta meta) {
		return createIds(dataRow, meta.getDataSubjectIds().stream().map(CdsElementDefinition::getName), PersonalDataUtils::getDSIdAlias);
	}

	/**
	 * Produces one pair per key name in stream order. Example: for key ID, the row is read under
	 * the alias of ID first and then under ID itself; a value of 42 becomes "42", and a missing
	 * value gives a pair with a null value.
	 */
	private List<KeyValuePair> createIds(Map<String, Object> dataRow, Stream<String> keys, UnaryOperator<String> alias) {
		List<KeyValuePair> ids = new ArrayList<>();
		keys.forEach(key -> {
			KeyValuePair pair = KeyValuePair.create();
			pair.setKeyName(key);
			Object keyValue = dataRow.get(alias.apply(key));
			if (keyValue == null) {
				// fallback to the plain key name
				keyValue = dataRow.get(key);
			}
			pair.setValue(keyValue != null ? keyValue.toString() : null);

			ids.add(pair);
		});
		return ids;
	}

	/**
	 * A data subject returns itself; details or other entities follow their data subject
	 * association to its target and repeat. Anything else, or a missing association, ends the
	 * search with null.
	 */
	private PersonalDataMeta findDataSubjectMeta(PersonalDataMeta meta) {
		if (meta.isDataSubject()) {
			return meta;
		} else if (meta.isDataSubjectDetails() || meta.isOther()) {
			CdsElement dsAssoc = meta.getDataSubjectAssociation();
			if (dsAssoc != null) {
				CdsEntity parent = dsAssoc.getType().as(CdsAssociationType.class).getTarget();
				return findDataSubjectMeta(getMeta(parent));
			}
		}
		return null;
	}

	protected PersonalDataMeta getMeta(CdsStructuredType type) {
		return caches.getMeta(type);
	}
}
