/*
 * Reads the personal-data annotations of one structured type. The entity-semantics flags are
 * computed once in the constructor. Element lists (data subject IDs, keys, sensitive and personal
 * names) are built lazily on first call and kept as unmodifiable collections.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Wrapper class for {@link CdsAnnotations#PERSONALDATA_ENTITYSEMANTICS} meta
 * information.
 */
class PersonalDataMeta {

	private static final Logger logger = LoggerFactory
			.getLogger(PersonalDataMeta.class);

	private static final String FIELD_SEMANTICS_DATASUBJECTID = "DataSubjectID";
	private static final String ENTITY_SEMANTICS_DATASUBJECT = "DataSubject";
	private static final String ENTITY_SEMANTICS_DATASUBJECTDETAILS = "DataSubjectDetails";
	private static final String ENTITY_SEMANTICS_OTHER = "Other";

	private final CdsStructuredType type;
	private final boolean hasPersonalData;
	private final boolean dataSubject;
	private final boolean dataSubjectDetails;
	private final boolean other;

	private final String dataSubjectRole;

	private Set<String> personalDataNames;
	private Set<String> sensitiveDataNames;
	private List<String> keyNames;
	private List<CdsElement> dataSubjectIds;
	private CdsElement dataSubjectAssociation;

	PersonalDataMeta(CdsStructuredType type) {
		this.type = Objects.requireNonNull(type, "type must not be null");

		// skip draft tables
		boolean isDraftShadowEntity = DraftUtils.isDraftEnabled(type)
				&& type.getQualifiedName().endsWith("_drafts");

		String entitySemantics = getEntitySemantics(this.type);
		// Personal data requires one of the three supported semantics and a type that is not a
		// draft shadow table. For example, a draft-enabled "my.Customers_drafts" annotated
		// DataSubject gets false here, and so do all three semantic flags.
		this.hasPersonalData = (entitySemantics != null) && !isDraftShadowEntity;
		this.dataSubject = hasPersonalData && ENTITY_SEMANTICS_DATASUBJECT.equals(entitySemantics);
		this.dataSubjectDetails = hasPersonalData && ENTITY_SEMANTICS_DATASUBJECTDETAILS.equals(entitySemantics);
		this.other = hasPersonalData && ENTITY_SEMANTICS_OTHER.equals(entitySemantics);
		// The role is read even when the type has no personal data.
		this.dataSubjectRole = CdsAnnotations.PERSONALDATA_DATASUBJECTROLE.getOrDefault(type);
	}

	String getKey() {
		return type.getQualifiedName();
	}

	String getDataSubjectRole() {
		return dataSubjectRole;
	}

	boolean hasPersonalData() {
		return hasPersonalData;
	}

	/**
	 * Collects every element whose field semantics are DataSubjectID. These can include
	 * associations, which getDataSubjectAssociation picks out.
	 */
	List<CdsElement> getDataSubjectIds() {
		if (dataSubjectIds == null) {
			dataSubjectIds = Collections
					.unmodifiableList(type.elements().filter(element -> {
						String annotationValue = CdsAnnotations.PERSONALDATA_FIELDSEMANTICS.getOrDefault(element);
						return FIELD_SEMANTICS_DATASUBJECTID.equals(annotationValue);
					}).collect(Collectors.toList()));
		}
		return dataSubjectIds;
	}

	List<String> getKeyNames() {
		if (keyNames == null) {
			// Copies the model's key names into a list so their order stays stable across calls.
			keyNames = Collections.unmodifiableList(new ArrayList<>(CdsModelUtils.keyNames(type)));
		}
		return keyNames;
	}

	Set<String> getSensitiveDataNames() {
		if (sensitiveDataNames == null) {
			sensitiveDataNames = Collections.unmodifiableSet(type.elements()
				.filter(CdsAnnotations.PERSONALDATA_POTENTIALLYSENSITIVE::isTrue).map(CdsElementDefinition::getName).collect(Collectors.toSet()));
		}
		return sensitiveDataNames;
	}

	/**
	 * Holds the union of potentially personal and potentially sensitive elements, so every
	 * sensitive name is also a personal name.
	 */
	Set<String> getPersonalDataNames() {
		if (personalDataNames == null) {
			personalDataNames = Collections.unmodifiableSet(type.elements()
				.filter(element -> CdsAnnotations.PERSONALDATA_POTENTIALLYPERSONAL.isTrue(element) || CdsAnnotations.PERSONALDATA_POTENTIALLYSENSITIVE.isTrue(element))
				.map(CdsElementDefinition::getName).collect(Collectors.toSet()));
		}
		return personalDataNames;
	}

	boolean isDataSubject() {
		return dataSubject;
	}

	boolean isDataSubjectDetails() {
		return dataSubjectDetails;
	}

	boolean isOther() {
		return other;
	}

	/**
	 * Returns the first association among the data subject IDs. When there is none, null is
	 * returned and recomputed on each call, since null is also the "not yet computed" marker.
	 */
	CdsElement getDataSubjectAssociation() {
		if (dataSubjectAssociation == null) {
			dataSubjectAssociation = getDataSubjectIds().stream()
				.filter(element -> element.getType().isAssociation())
				.findFirst()
				.orElse(null);
		}
		return dataSubjectAssociation;
	}

	/**
	 * Only key names present in the row are copied. For example, keys ID and version with row
	 * {ID:1, name:"x"} give {ID:1}.
	 */
	Map<String, Object> getKeys(Map<String, Object> row) {
		Map<String, Object> matcher = new HashMap<>();
		getKeyNames().stream().filter(row::containsKey)
				.forEach(keyField -> matcher.put(keyField, row.get(keyField)));
		return matcher;
	}

	@Override
	public String toString() {
		return getKey();
	}

	/**
	 * Unsupported values are logged as a warning and treated like a missing annotation, so the
	 * type counts as having no personal data.
	 */
	private static String getEntitySemantics(CdsStructuredType entity) {
		String entitySemantics = CdsAnnotations.PERSONALDATA_ENTITYSEMANTICS.getOrDefault(entity);
		if (entitySemantics != null) {
			switch (entitySemantics) {
			case ENTITY_SEMANTICS_DATASUBJECT:
			case ENTITY_SEMANTICS_DATASUBJECTDETAILS:
			case ENTITY_SEMANTICS_OTHER:
				return entitySemantics;
			default:
				logger.warn("Entity semantics '{}' not supported.", entitySemantics);
			}
		}
		return null;
	}
}
