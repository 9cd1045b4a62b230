package com.sap.cds.services.impl.auditlog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * Select items of one type for audit logging: the aliased data subject ids and the expands of the
 * compositions whose deletion is logged.
 */
class PersonalDataUtils {

	private static final String KEY_PREFIX = "@audit:key:";
	private static final String DSID_PREFIX = "@audit:dsid:";

	private final CdsStructuredType type;
	private final PersonalDataCaches caches;

	PersonalDataUtils(CdsStructuredType type, PersonalDataCaches caches) {
		this.type = type;
		this.caches = caches;
	}

	/** The alias under which a key element of the data object is selected. */
	static String getKeyAlias(String key) {
		return KEY_PREFIX + key;
	}

	/** The alias under which a data subject id element is selected. */
	static String getDSIdAlias(String id) {
		return DSID_PREFIX + id;
	}

	/**
	 * The data subject ids of this type as aliased columns: its own ids if it is the data subject,
	 * otherwise paths along the data subject associations to the data subject's ids.
	 */
	List<CqnSelectListValue> resolveDataSubjectId() {
		List<CqnSelectListValue> items = new ArrayList<>();
		resolveDataSubjectId(type, "", items, new HashSet<>());
		return items;
	}

	private void resolveDataSubjectId(CdsStructuredType current, String prefix, List<CqnSelectListValue> items, Set<String> visited) {
		PersonalDataMeta meta = caches.getMeta(current);
		if (meta == null || !visited.add(current.getQualifiedName())) {
			return;
		}
		if (meta.isDataSubject()) {
			meta.getDataSubjectIds().stream().filter(e -> !e.getType().isAssociation())
					.forEach(e -> items.add(CQL.get(prefix + e.getName()).as(getDSIdAlias(e.getName()))));
		} else if (meta.getDataSubjectAssociation() != null) {
			CdsElement assoc = meta.getDataSubjectAssociation();
			resolveDataSubjectId(assoc.getType().as(CdsAssociationType.class).getTarget(), prefix + assoc.getName() + ".", items, visited);
		}
	}

	/** True if deleting a row of this type or of its compositions (deep) deletes personal data. */
	boolean hasPersonalDataDeleted() {
		return hasPersonalDataDeleted(type, new HashSet<>());
	}

	private boolean hasPersonalDataDeleted(CdsStructuredType current, Set<String> visited) {
		if (!visited.add(current.getQualifiedName())) {
			return false;
		}
		PersonalDataMeta meta = caches.getMeta(current);
		return meta != null && meta.hasPersonalData() || compositions(current)
				.anyMatch(c -> hasPersonalDataDeleted(c.getType().as(CdsAssociationType.class).getTarget(), visited));
	}

	/** All elements of this type and the expands of its compositions that hold personal data, deep. */
	List<CqnSelectListItem> expandCompositionsForDelete() {
		return expandCompositionsForDelete(type, new HashSet<>());
	}

	private List<CqnSelectListItem> expandCompositionsForDelete(CdsStructuredType current, Set<String> visited) {
		List<CqnSelectListItem> items = new ArrayList<>();
		items.add(CQL.star());
		visited.add(current.getQualifiedName());
		compositions(current).forEach(c -> {
			CdsStructuredType target = c.getType().as(CdsAssociationType.class).getTarget();
			if (!visited.contains(target.getQualifiedName()) && caches.getUtils(target).hasPersonalDataDeleted()) {
				items.add(CQL.to(c.getName()).expand(expandCompositionsForDelete(target, new HashSet<>(visited))));
			}
		});
		return items;
	}

	private static Stream<CdsElement> compositions(CdsStructuredType type) {
		return type.elements().filter(e -> e.getType().isAssociation() && e.getType().as(CdsAssociationType.class).isComposition());
	}
}
