package com.sap.cds.services.impl.authorization;

import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.ql.impl.PathImpl;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Walks the segments of a ref from a root type and reports each segment reached through an association. */
public final class ReferenceAssociationTraverser {

	/** Reports associations but not compositions (a composition's target is covered by its parent). */
	public static final Predicate<CdsElement> NO_COMPOSITIONS = e -> !e.getType().as(CdsAssociationType.class).isComposition();

	private ReferenceAssociationTraverser() {
	}

	/**
	 * The first segment is skipped when it names the root entity itself or a variable such as $outer;
	 * a root entity that the path navigates from is reported, too, as it is read through.
	 * The walk ends at a segment that is no element of the type reached so far.
	 */
	public static void consume(CdsStructuredType root, CqnReference ref, Predicate<CdsElement> report,
			Consumer<ResolvedSegment> consumer) {
		List<? extends CqnReference.Segment> segments = ref.segments();
		CdsStructuredType type = root;
		for (int i = 0; i < segments.size() && type != null; i++) {
			CqnReference.Segment segment = segments.get(i);
			CdsElement element = type.findElement(segment.id()).orElse(null);
			if (element == null) {
				if (i == 0 && (segment.id().startsWith("$") || segment.id().equals(root.getQualifiedName()))) {
					if (segments.size() > 1 && segment.id().equals(root.getQualifiedName())) {
						consumer.accept(PathImpl.segment(segment, null, root, Map.of()));
					}
					continue;
				}
				return;
			}
			if (element.getType().isAssociation()) {
				type = element.getType().as(CdsAssociationType.class).getTarget();
				if (report.test(element)) {
					consumer.accept(PathImpl.segment(segment, element, type, Map.of()));
				}
			} else {
				type = element.getType().isStructured() ? element.getType().as(CdsStructuredType.class) : null;
			}
		}
	}
}
