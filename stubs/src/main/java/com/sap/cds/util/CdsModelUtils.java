// Stand-in for the API this library is written against: questions about model elements, keys and association paths.
package com.sap.cds.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

public final class CdsModelUtils {

	public enum CascadeType {
		INSERT, UPDATE, DELETE
	}

	private CdsModelUtils() {
	}

	/** A to-one association (or a non-association type). */
	public static boolean isSingleValued(CdsType type) {
		if (!type.isAssociation()) {
			return !type.isArrayed();
		}
		CdsAssociationType.Cardinality c = type.as(CdsAssociationType.class).getCardinality();
		return c == null || !"*".equals(c.getTargetMax());
	}

	/** A to-one association with foreign keys on the source (managed). */
	public static boolean managedToOne(CdsType type) {
		return type.isAssociation() && isSingleValued(type) && !type.as(CdsAssociationType.class).keys().isEmpty();
	}

	/** Compositions cascade all; associations cascade what their @cascade annotation enables. */
	public static boolean isCascading(CascadeType cascadeType, CdsElement association) {
		CdsAssociationType type = association.getType().as(CdsAssociationType.class);
		if (type.isComposition()) {
			return true;
		}
		Object cascade = association.findAnnotation("cascade").map(CdsAnnotation::getValue).orElse(null);
		if (cascade instanceof java.util.Map<?, ?> m) {
			return Boolean.TRUE.equals(m.get(cascadeType.name().toLowerCase()));
		}
		return Boolean.TRUE.equals(cascade);
	}

	/** An association whose foreign keys are held by its target (a backlink). */
	public static boolean isReverseAssociation(CdsElement association) {
		CdsStructuredType source = association.getDeclaringType();
		return !new OnConditionAnalyzer(association, false).getFkMapping().keySet().stream()
				.allMatch(fk -> source.findElement(fk).isPresent());
	}

	/** The names of the key elements. */
	public static Set<String> keyNames(CdsStructuredType type) {
		return type.keyElements().map(CdsElement::getName).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** The names of the key elements that hold values (no associations, not virtual). */
	public static Set<String> concreteKeyNames(CdsStructuredType type) {
		return type.keyElements().filter(e -> !e.getType().isAssociation() && !e.isVirtual()).map(CdsElement::getName)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** The concrete key names of the association's target. */
	public static Set<String> targetKeys(CdsElement association) {
		return concreteKeyNames(association.getType().as(CdsAssociationType.class).getTarget());
	}

	/** The type reached from the given type along the segments (associations and structures). */
	public static CdsStructuredType target(CdsStructuredType type, List<? extends Segment> segments) {
		CdsStructuredType current = type;
		for (Segment s : segments) {
			CdsType t = current.getElement(s.id()).getType();
			current = t.isAssociation() ? t.as(CdsAssociationType.class).getTarget() : t.as(CdsStructuredType.class);
		}
		return current;
	}

	public static CdsEntity entity(CdsStructuredType type, List<? extends Segment> segments) {
		return (CdsEntity) target(type, segments);
	}

	/** The element that the ref points to, or null if it does not resolve. */
	public static CdsElement element(CdsStructuredType type, CqnElementRef ref) {
		return element(type, ref.segments());
	}

	public static CdsElement element(CdsStructuredType type, List<? extends Segment> segments) {
		try {
			CdsStructuredType parent = target(type, segments.subList(0, segments.size() - 1));
			return parent.findElement(segments.get(segments.size() - 1).id()).orElse(null);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
