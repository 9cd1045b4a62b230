/*
 * Rewrites a read statement so that every entity it reaches is filtered by that entity's READ
 * condition from the AuthorizationService. `ref` handles the statement's own path when its first
 * segment is an entity of the model. `expand` starts from the event's target and recurses into
 * nested expands, using the type each expand path reaches as the parent of the next level. For
 * draft-enabled entities the condition is widened with an OR on IsActiveEntity = false.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.StructuredTypeRefImpl;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.utils.DraftUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Secures a select deeply: every entity of its path and of its expands gets the READ condition of
 * that entity as filter of its segment. Inactive drafts are not filtered.
 */
public class ReadStatementAuthorizationModifier implements Modifier {
	/**
	 * Computes the per-entity READ where-conditions that are attached to path segments.
	 */
	private final AuthorizationService authService;
	/**
	 * Supplies the model used to resolve a statement's root entity and the target entity that
	 * top-level expands are resolved against.
	 */
	private final CdsReadEventContext context;

	public ReadStatementAuthorizationModifier(AuthorizationService authService, CdsReadEventContext context) {
		this.authService = authService;
		this.context = context;
	}

	@Override
	public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
		// only the ref of a statement, which starts at an entity; refs of match predicates stay
		return context.getModel().findEntity(ref.firstSegment()).map(root -> secure(root, ref, true)).orElse(ref);
	}

	/**
	 * Top-level expands are resolved against the event's target; expands nested in their items are
	 * handled by the recursion in `secure`, not here.
	 */
	@Override
	public CqnSelectListItem expand(CqnExpand expand) {
		return secure(context.getTarget(), expand);
	}

	/**
	 * A "*" expand has no path to resolve, so it is returned unchanged. Otherwise the path gets
	 * its filters, and the type it reaches becomes the parent for nested expands. Non-expand items
	 * are kept as they are, and the result is a copy of the expand with the new ref and items.
	 */
	private CqnExpand secure(CdsStructuredType parent, CqnExpand expand) {
		if ("*".equals(expand.ref().firstSegment())) {
			return expand;
		}
		// `startsAtRoot` is false because an expand's first segment is an element of the parent,
		// not an entity name.
		CqnStructuredTypeRef ref = secure(parent, expand.ref(), false);
		CdsStructuredType target = com.sap.cds.util.CdsModelUtils.target(parent, expand.ref().segments());
		List<CqnSelectListItem> items = new ArrayList<>();
		expand.items().forEach(i -> items.add(i.isExpand() ? secure(target, i.asExpand()) : i));
		return ExpandBuilder.copy(expand).ref(ref).items(items);
	}

	/** The ref with the condition of each entity it reaches added to the filter of that segment. */
	private CqnStructuredTypeRef secure(CdsStructuredType type, CqnStructuredTypeRef ref, boolean startsAtRoot) {
		List<Segment> segments = new ArrayList<>();
		for (Segment segment : ref.segments()) {
			CdsEntity entity = null;
			// Only a statement ref begins with the entity itself, so for it the first segment
			// takes the condition of the passed type, cast to CdsEntity.
			if (startsAtRoot && segments.isEmpty()) {
				entity = (CdsEntity) type;
			} else {
				// Later segments are looked up as elements of the type reached so far. An
				// association moves to its target entity, which gets a condition. A structured
				// element moves into the structure without one. An unknown or scalar element adds
				// no filter and leaves the type unchanged. For example, in Books/author, Books
				// gets the Books condition and author gets the condition of its target.
				CdsElement element = type.findElement(segment.id()).orElse(null);
				if (element != null && element.getType().isAssociation()) {
					entity = element.getType().as(CdsAssociationType.class).getTarget();
					type = entity;
				} else if (element != null && element.getType().isStructured()) {
					type = element.getType().as(CdsStructuredType.class);
				}
			}
			CqnPredicate condition = entity != null ? condition(entity) : null;
			if (condition == null) {
				segments.add(segment);
			} else {
				// An existing segment filter is kept and ANDed with the condition, so [ID=1]
				// becomes ID=1 and the condition.
				segments.add(CQL.refSegment(segment.id(), segment.filter().map(f -> CQL.and(f, condition)).orElse(condition)));
			}
		}
		// The alias of the original ref is carried over to the rebuilt ref.
		return new StructuredTypeRefImpl(segments, ref.alias().orElse(null));
	}

	/**
	 * When calcWhereCondition returns null, no filter is added for that entity, and this also
	 * skips the draft widening.
	 */
	private CqnPredicate condition(CdsEntity entity) {
		CqnPredicate condition = authService.calcWhereCondition(entity.getQualifiedName(), "READ");
		if (condition != null && DraftUtils.isDraftEnabled(entity)) {
			return CQL.or(condition, CQL.get("IsActiveEntity").eq(false));
		}
		return condition;
	}
}
