// Stand-in for the API this library is written against: the annotations the library reads, each with its names and default.
package com.sap.cds.services.utils.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

public enum CdsAnnotations {
	ASSERT_FORMAT(null, "assert.format"),
	ASSERT_NOTNULL(true, "assert.notNull"),
	ASSERT_RANGE(null, "assert.range"),
	ASSERT_TARGET(null, "assert.target"),
	AUTOEXPOSE(false, "cds.autoexpose"),
	AUTOEXPOSED(false, "cds.autoexposed"),
	COMMON_FIELDCONTROL(null, "Common.FieldControl"),
	CORE_COMPUTED(false, "Core.Computed"),
	CORE_IMMUTABLE(false, "Core.Immutable"),
	DEFAULT_ORDER(null, "cds.default.order", "odata.default.order"),
	DELETABLE(null, "Capabilities.DeleteRestrictions.Deletable", "Capabilities.Deletable"),
	DRAFT_ENABLED(false, "odata.draft.enabled", "fiori.draft.enabled"),
	DRAFT_ROOT_NEW_ACTION(null, "Common.DraftRoot.NewAction"),
	FIELD_CONTROL_READONLY(false, "FieldControl.ReadOnly", "Common.FieldControl.ReadOnly"),
	INSERTABLE(null, "Capabilities.InsertRestrictions.Insertable", "Capabilities.Insertable"),
	INSERTONLY(false, "insertonly"),
	INTERNAL_OPERATION_TYPE(false, "INTERNAL_OPERATION_TYPE"),
	MANDATORY(false, "mandatory"),
	ODATA_FOREIGN_KEY_FOR(null, "odata.foreignKey4"),
	ON_INSERT(null, "cds.on.insert"),
	ON_UPDATE(null, "cds.on.update"),
	PERSONALDATA_DATASUBJECTROLE(null, "PersonalData.DataSubjectRole"),
	PERSONALDATA_ENTITYSEMANTICS(null, "PersonalData.EntitySemantics"),
	PERSONALDATA_FIELDSEMANTICS(null, "PersonalData.FieldSemantics"),
	PERSONALDATA_POTENTIALLYPERSONAL(false, "PersonalData.IsPotentiallyPersonal"),
	PERSONALDATA_POTENTIALLYSENSITIVE(false, "PersonalData.IsPotentiallySensitive"),
	READABLE(null, "Capabilities.ReadRestrictions.Readable", "Capabilities.Readable"),
	READONLY(false, "readonly"),
	SINGLETON(false, "odata.singleton"),
	TOPIC(null, "topic"),
	UPDATABLE(null, "Capabilities.UpdateRestrictions.Updatable", "Capabilities.Updatable");

	private final Object defaultValue;
	private final String[] names;

	CdsAnnotations(Object defaultValue, String... names) {
		this.defaultValue = defaultValue;
		this.names = names;
	}

	private Optional<Object> find(CdsAnnotatable annotatable) {
		for (String name : names) {
			Optional<CdsAnnotation<Object>> annotation = annotatable.findAnnotation(name);
			if (annotation.isPresent()) {
				return Optional.ofNullable(annotation.get().getValue());
			}
		}
		return Optional.empty();
	}

	/** The value of the annotation, or its default when it is not there. */
	@SuppressWarnings("unchecked")
	public <T> T getOrDefault(CdsAnnotatable annotatable) {
		return (T) getOrValue(annotatable, defaultValue);
	}

	/** The value of the annotation, or the given value when it is not there. */
	public Object getOrValue(CdsAnnotatable annotatable, Object value) {
		return find(annotatable).orElse(value);
	}

	/** Like getOrValue, with a single value given as a list. */
	public Object getListOrValue(CdsAnnotatable annotatable, Object value) {
		Object found = getOrValue(annotatable, value);
		return found == null || found instanceof List ? found : List.of(found);
	}

	public boolean isTrue(CdsAnnotatable annotatable) {
		return Boolean.TRUE.equals(getOrDefault(annotatable));
	}

	/** True when the value is an expression (a map holding "=" or "xpr"), not a literal. */
	public boolean isExpression(CdsAnnotatable annotatable) {
		return getOrValue(annotatable, null) instanceof Map<?, ?> map && (map.containsKey("xpr") || map.containsKey("="));
	}

	/** The expression of the annotation as predicate. */
	public Predicate asPredicate(CdsAnnotatable annotatable) {
		Map<?, ?> map = (Map<?, ?>) getOrValue(annotatable, null);
		Object xpr = map.containsKey("xpr") ? map.get("xpr") : List.of(map);
		return CQL.predicate(TokenParser.predicate((List<?>) xpr));
	}

	@Override
	public String toString() {
		return "@" + names[0];
	}
}
