/*
 * Rewrites the select list, group-by and order-by of a query on a draft-related target so that
 * references go through DraftModifier and expands follow the right active or draft association.
 * When the select list is empty or contains a star, it appends the draft columns that a star alone
 * would not bring: IsActiveEntity and related flags for the active side of a draft-enabled entity,
 * and user flags for DraftAdministrativeData. Each plain reference has any SiblingEntity_unsecured
 * segment renamed to SiblingEntity before DraftModifier rewrites it. Each expand is replaced by
 * one copy per direction list from ReferenceModifier.getAssociationDirections, each built with a
 * SelectListModifier.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.LeanModifier;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ColumnsModifier implements LeanModifier {
    /**
     * True when the target's qualified name ends in "_drafts", meaning the draft version; the
     * IsActiveEntity group of columns is only added when this is false.
     */
    private final boolean forDraftEntity;
	private final CdsEntity target;
    private final EventContext context;

    public ColumnsModifier(CdsEntity target, EventContext context) {
		this.target = target;
        this.forDraftEntity = target.getQualifiedName().endsWith("_drafts");
        this.context = context;
    }

	/**
	 * adds
	 * <ul>
	 * <li>IsActiveEntity</li>
	 * <li>HasDraftEntity</li>
	 * <li>HasActiveEntity</li>
	 * <li>DraftAdministrativeData_DraftUUID</li>
	 * </ul>
	 * to a query with "*" (or without columns) on the active version of a draft-enabled entity
	 */
	@Override
	public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
		// An empty list becomes a star only for the active side of a draft-enabled entity or for
		// DraftAdministrativeData, so the star branch below can run; any other target keeps its
		// empty list.
		if (items.isEmpty() && ((!forDraftEntity && DraftUtils.isDraftEnabled(target)) || "DraftAdministrativeData".equals(target.getName()))) {
			items.add(CqnStar.star());
		}
		// The extra columns are appended after the star rather than replacing it, so all normal
		// columns are still selected.
		if (items.stream().anyMatch(i -> i.isStar())) {
			if (!forDraftEntity && DraftUtils.isDraftEnabled(target)) {
				items.add(element("IsActiveEntity"));
				items.add(element("HasDraftEntity"));
				items.add(element("HasActiveEntity"));
				items.add(element("DraftAdministrativeData_DraftUUID"));
			}
			if ("DraftAdministrativeData".equals(target.getName())) {
				items.add(element("InProcessByUser"));
				items.add(element("DraftIsCreatedByMe"));
			}
		}
		// Runs after the additions, so the appended refs are also passed through adaptValue and
		// DraftModifier.
		items = adaptItems(items);
		return LeanModifier.super.items(items);
	}

	private CqnSelectListValue element (String field) {
		return CQL.get(field).withoutAlias();
	}

	@Override
	public List<CqnValue> groupBy(List<CqnValue> groupBy) {
		// Only references are rewritten; literals and other expressions pass through adaptValue
		// unchanged.
		List<CqnValue> adapted = groupBy.stream().map(this::adaptValue).collect(Collectors.toList());
		return LeanModifier.super.groupBy(adapted);
	}

	@Override
	public List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
		List<CqnSortSpecification> specs = new ArrayList<>(orderBy.size());
		for (CqnSortSpecification sortSpec : orderBy) {
			CqnValue val = adaptValue(sortSpec.value());
			// The sort order is kept and a new sort specification is built around the adapted
			// value.
			specs.add(CQL.sort(val, sortSpec.order()));
		}
		return LeanModifier.super.orderBy(specs);
	}

	/**
	 * Changes the given list in place and returns it.
	 */
	private List<CqnSelectListItem> adaptItems(List<CqnSelectListItem> items) {
		int size = items.size();
		// The loop only visits the original entries, because size shrinks on each removal and
		// expand copies go to the end. Example: with [a, x, b] where x is an expand with two
		// directions, i=1 removes x to give [a, b] with i=0 and size=2; the copies make it [a, b,
		// x1, x2]; i=1 visits b and the loop stops, so x1 and x2 are not adapted again.
		for (int i=0; i<size; i++) {
			CqnSelectListItem item = items.get(i);
			if (item.isValue()) {
				items.set(i, adaptSLV(item.asValue()));
				continue;
			} else if (item.isSelectList()) {
				CqnSelectList selectList = item.asSelectList();
				// A "*" segment in an expand path on a draft-enabled target is rejected with
				// UNSUPPORTED_EXPAND_ALL_IN_DRAFT.
				if((DraftUtils.isDraftEnabled(target) && selectList.ref()
						.stream().anyMatch(s -> ("*".equals(s.id()))))){ // expand to all does not make sense in this context for draft enabled entities
					throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_EXPAND_ALL_IN_DRAFT);
				}
				List<List<Boolean>> followActiveAssociations = ReferenceModifier.getAssociationDirections(target, selectList.ref(), context, null);
				// An expand path with more than one segment may only resolve to a single direction
				// combination; a one-segment expand can still be split into several copies.
				if(selectList.ref().size() > 1 && followActiveAssociations.size() > 1){
					throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_PATH_IN_DRAFT);
				}
				//the selectList is duplicated (if there is no association to draft present it is just a copy)
				items.remove(item);
				i--;
				size--;
				for(List<Boolean> followActive : followActiveAssociations){
					// Each copy is rewritten by a SelectListModifier bound to one direction list;
					// true in that list keeps the active association, and false follows the draft
					// one.
					CqnSelectList newSelectList = ExpressionVisitor.copy(selectList, new SelectListModifier(target, followActive, context));
					items.add(newSelectList);
				}

			}
		}
		return items;
	}

	private CqnSelectListItem adaptSLV(CqnSelectListValue slv){
		CqnValue val = adaptValue(slv.value());
		// The original display name becomes the alias, so result keys stay the same after the
		// reference is rewritten.
		return SelectListValueBuilder.select(val).as(slv.displayName()).build();
	}

	private CqnValue adaptValue(CqnValue val) {
		if (val.isRef()) {
			return adaptRef(val.asRef());
		}
		return val;
	}

	private CqnValue adaptRef(CqnElementRef ref) {
		RefBuilder<ElementRef<?>> copy = CQL.copy(ref);
		copy.segments().forEach(s -> {
			// The unsecured sibling name is replaced by the plain SiblingEntity before
			// DraftModifier processes the reference.
			if(ReferenceModifier.SIBLING_UNSECURED.equals(s.id())) {
				s.id(ReferenceModifier.SIBLING);
			}
		});
		DraftModifier modifier = new DraftModifier(target, false, false, context);
		return modifier.ref(copy.build());
	}

}
