/*
 * Walks a CQN statement as a visitor and runs the supplied authorization check on every entity
 * reached through an association path in its references, match predicates, inline and expand
 * items, nested selects and exists subqueries. Each nested construct gets a child visitor whose
 * current type is that construct's target, and whose parent is the enclosing type so that $outer
 * references can resolve. All visitors of one walk share a single set of checked qualified names,
 * so each entity is checked at most once. Names passed in as already checked are never checked
 * again.
 */
package com.sap.cds.services.impl.authorization;

import static com.sap.cds.services.impl.authorization.ReferenceAssociationTraverser.NO_COMPOSITIONS;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.EventContext;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public class StaticAuthorizationsDeepChecker implements CqnVisitor {

	private final CdsModel model;
	private final CdsStructuredType current;
	private final CdsStructuredType parent;
	/**
	 * Shared by reference with every child from newVisitor, so a name recorded anywhere in the
	 * tree suppresses later checks everywhere.
	 */
	private final Set<String> checkedEntities;

	private final Consumer<CdsEntity> authCheck;

	public StaticAuthorizationsDeepChecker(EventContext context, CqnStatement statement, Collection<String> alreadyChecked,
			Consumer<CdsEntity> authCheck) {
		// The root visitor has no parent; its current type is the statement's target entity.
		// Copying alreadyChecked into a new set leaves the caller's collection untouched.
		this(context.getModel(), null, CqnStatementUtils.targetEntity(statement, context.getModel()), new HashSet<>(alreadyChecked),
				authCheck);
	}

	private StaticAuthorizationsDeepChecker(CdsModel model, CdsStructuredType parent, CdsStructuredType current, Set<String> visitedEntities,
			Consumer<CdsEntity> authCheck) {
		this.model = Objects.requireNonNull(model);
		this.current = Objects.requireNonNull(current);
		this.parent = parent;
		this.checkedEntities = Objects.requireNonNull(visitedEntities);
		this.authCheck = Objects.requireNonNull(authCheck);
	}

	@Override
	public void visit(CqnMatchPredicate match) {
		// Associations along the match path are checked from the current type. The nested
		// predicate is then visited with the path's target as current, so its refs resolve
		// relative to that target.
		ReferenceAssociationTraverser.consume(current, match.ref(), NO_COMPOSITIONS, this::checkIfAuthorized);
		CqnVisitor visitor = newVisitor(CdsModelUtils.target(current, match.ref().segments()));
		match.predicate().ifPresent(p -> p.accept(visitor));
	}

	@Override
	public void visit(CqnSelect select) {
		select.dispatch(newVisitor(CqnStatementUtils.targetEntity(select, model)));
	}

	@Override
	public void visit(CqnStructuredTypeRef ref) {
		// A structured type ref is absolute: it starts at the model entity named by its first
		// segment, not at the current type.
		CdsEntity root = model.getEntity(ref.firstSegment());
		ReferenceAssociationTraverser.consume(root, ref, NO_COMPOSITIONS, this::checkIfAuthorized);
	}

	@Override
	public void visit(CqnElementRef ref) {
		// plain element refs and $user refs traverse no associations
		if (ref.size() < 2 || "$user".equals(ref.firstSegment())) {
			return;
		}
		// A ref such as $outer.a.b starts at the enclosing type instead of the current one.
		CdsStructuredType target = getRefRootType(ref);
		ReferenceAssociationTraverser.consume(target, ref, NO_COMPOSITIONS, this::checkIfAuthorized);
	}

	@Override
	public void visit(CqnInline inline) {
		ReferenceAssociationTraverser.consume(current, inline.ref(), NO_COMPOSITIONS, this::checkIfAuthorized);
		CqnVisitor visitor = newVisitor(CdsModelUtils.target(current, inline.ref().segments()));
		inline.items().forEach(i -> i.accept(visitor));
	}

	@Override
	public void visit(CqnExpand expand) {
		ReferenceAssociationTraverser.consume(current, expand.ref(), NO_COMPOSITIONS, this::checkIfAuthorized);
		CqnVisitor visitor = newVisitor(CdsModelUtils.target(current, expand.ref().segments()));
		expand.items().forEach(i -> i.accept(visitor));
		// Order-by refs of an expand resolve against the expanded target, just like its items.
		expand.orderBy().forEach(i -> i.accept(visitor));
	}

	@Override
	public void visit(CqnExistsSubquery exists) {
		// The new visitor takes the current type as parent, which lets $outer refs in the subquery
		// resolve.
		exists.query().accept(newVisitor(CqnStatementUtils.targetEntity(exists.query(), model)));
	}

	private void checkIfAuthorized(ResolvedSegment segment) {
		// The name is recorded only after authCheck returns, so if the check throws, the name is
		// not marked as checked.
		if (!checkedEntities.contains(segment.type().getQualifiedName())) {
			authCheck.accept(segment.entity());
			checkedEntities.add(segment.type().getQualifiedName());
		}
	}

	private CqnVisitor newVisitor(CdsStructuredType next) {
		// The child receives this visitor's current type as its parent and shares the same set and
		// consumer.
		return new StaticAuthorizationsDeepChecker(model, current, next, checkedEntities, authCheck);
	}

	private CdsStructuredType getRefRootType(CqnReference ref) {
		if ("$outer".equals(ref.firstSegment())) {
			return parent;
		}
		return current;
	}

}
