package com.sap.cds.services.impl.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

/**
 * A {@link Modifier} that knows the entity its statement targets. Expands are copied with a
 * modifier of the same kind created for the expand's target.
 */
public abstract class TargetAwareCqnModifier implements Modifier {

	private final CdsEntity target;

	protected TargetAwareCqnModifier(CdsEntity target) {
		this.target = target;
	}

	public CdsEntity getTarget() {
		return target;
	}

	/** A modifier of the same kind for the given target, used for the items of an expand. */
	protected abstract TargetAwareCqnModifier create(CdsEntity target);

	/** The entity a ref relative to the target leads to, or null if it does not lead to one. */
	protected CdsEntity getRefTarget(CqnStructuredTypeRef ref) {
		CdsStructuredType type = target;
		for (CqnReference.Segment segment : ref.segments()) {
			Optional<CdsElement> element = type == null ? Optional.empty() : type.findElement(segment.id());
			if (element.isEmpty()) {
				return null;
			}
			CdsType elementType = element.get().getType();
			type = elementType.isAssociation() ? elementType.as(CdsAssociationType.class).getTarget()
					: elementType.isStructured() ? elementType.as(CdsStructuredType.class) : null;
		}
		return type instanceof CdsEntity entity ? entity : null;
	}

	@Override
	public CqnSelectListItem expand(CqnExpand expand) {
		CdsEntity refTarget = getRefTarget(expand.ref());
		if (refTarget == null) {
			return expand;
		}
		Modifier modifier = create(refTarget);
		List<CqnSelectListItem> items = new ArrayList<>();
		for (CqnSelectListItem item : expand.items().isEmpty() ? List.<CqnSelectListItem>of(CQL.star()) : expand.items()) {
			if (item.isStar()) {
				items.addAll(modifier.selectAll());
			} else {
				items.add(ExpressionVisitor.copy(item, modifier));
			}
		}
		List<CqnSortSpecification> orderBy = new ArrayList<>(
				expand.orderBy().stream().map(o -> ExpressionVisitor.copy(o, modifier)).toList());
		return CQL.copy(expand).items(modifier.items(items)).orderBy(modifier.orderBy(orderBy));
	}
}
