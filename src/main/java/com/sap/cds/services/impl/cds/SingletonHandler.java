package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.PathAwareCqnModifier;
import com.sap.cds.services.impl.utils.TargetAwareCqnModifier;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.util.DataUtils;

import java.util.List;
import java.util.Map;

/**
 * Performs consistency check and transformations for entities annotated with
 * {@code @cds.singleton}
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class SingletonHandler implements EventHandler {

	/**
	 * ALL resolves keys of every singleton segment. IGNORE_LAST leaves the last segment untouched.
	 * MOVE_LAST puts the keys resolved for the last segment into the UPSERT data instead of a
	 * filter.
	 */
	private enum ModificationMode {
		ALL, IGNORE_LAST, MOVE_LAST;
	}

	@Before(event = { CqnService.EVENT_READ, CqnService.EVENT_CREATE, CqnService.EVENT_UPDATE, CqnService.EVENT_UPSERT,
			CqnService.EVENT_DELETE })
	@HandlerOrder(-10700)
	public void handleSingletons(EventContext context) {
		CqnStatement cqn = (CqnStatement) context.get("cqn");
		ModificationMode mode = ModificationMode.ALL;
		// UPDATE and DELETE keep ALL, so every singleton segment, including the target, gets its
		// key filter.
		if (cqn.isSelect() || cqn.isInsert()) {
			// Ignore last entity for SELECT or INSERT operations:
			// INSERT INTO [a series of entities] VALUES...
			// SELECT FROM [a series of entities] WHERE...
			mode = ModificationMode.IGNORE_LAST;
		} else if(cqn.isUpsert()) {
			// UPSERT cannot have a filter predicate, make sure conditions on last entity are moved to data
			mode = ModificationMode.MOVE_LAST;
		}
		SingletonModifier modifier = new SingletonModifier(CqnAnalyzer.create(context.getModel()), (CqnService) context.getService(), context.getTarget(), mode);
		CqnStatement copy = CQL.copy(cqn, modifier);
		// Only a target that is itself a singleton is capped to one row.
		if (copy.isSelect() && isSingleton(context.getTarget())) {
			// We have a singleton on entity level, add pagination
			((Select<?>) copy).limit(1);
		}
		// keysToMove is only set for the last segment of an UPSERT, and only when a row was found.
		if(copy.isUpsert() && modifier.getKeysToMove()!=null) {
			List<Map<String, Object>> entries = copy.asUpsert().entries();
			// The resolved keys can be merged into a single entry only, so zero or several entries
			// are rejected.
			if(entries.size() != 1) {
				throw new ErrorStatusException(CdsErrorStatuses.MULTIPLE_SINGLETON_ENTRIES);
			}
			entries.get(0).putAll(modifier.getKeysToMove());
		}
		context.put("cqn", copy);
	}

	private static boolean isSingleton(CdsEntity entity) {
		return CdsAnnotations.SINGLETON.isTrue(entity);
	}

	private static class SingletonModifier extends PathAwareCqnModifier {
		private final CqnService service;
		private final ModificationMode mode;
		private Map<String, Object> keysToMove;

		public SingletonModifier(CqnAnalyzer analyzer, CqnService service, CdsEntity target, ModificationMode mode) {
			super(analyzer, target);
			this.service = service;
			this.mode = mode;
		}

		@Override
		protected CqnReference.Segment segment(CqnReference.Segment segment, ResolvedSegment resolved, int position,
				CqnStructuredTypeRef ref) {
			// For example, with a ref of three segments, position 2 is the last one.
			boolean isLast = position == ref.size() - 1;
			if (isLast && this.mode == ModificationMode.IGNORE_LAST) {
				// this is the last referenced segment, just ignore
				return segment;
			}
			CdsEntity entity = resolved.entity();
			if (isSingleton(entity)) {
				// we need to resolve keys on singleton entities
				List<String> keyElements = entity.keyElements().map(CdsElement::getName).toList();
				if (keyElements.isEmpty()) {
					// there are no keys we can resolve
					return segment;
				}
				// When all keys are already given, no lookup is needed.
				if (resolved.keyValues().size() == keyElements.size()) {
					// all keys of the singleton are already defined
					return segment;
				}
				// there are potentially multiple entries or keys are not defined at all, we need to resolve the singleton
				StructuredType<?> singletonRef = CQL.to(ref.segments().subList(0, position + 1));
				Result result = service.run(Select.from(singletonRef).columns(keyElements.stream().map(CQL::get)));
				if (!isLast || this.mode != ModificationMode.MOVE_LAST) {
					// When zero or several rows are found, the segment gets a FALSE filter, so the
					// whole statement matches nothing.
					if (result.rowCount() == 1) {
						Map<String, Object> singletonKeys = DataUtils.keyValues(entity, result.single());
						return CQL.refSegment(segment.id(), CQL.matching(singletonKeys));
					} else {
						// error behavior, all further results will be empty
						return CQL.refSegment(segment.id(), CQL.FALSE);
					}
				} else {
					// for last segment of UPSERT move found keys to data
					if(result.first().isPresent()) {
						this.keysToMove = result.single();
					}
				}
			}
			return segment;
		}

		@Override
		public CqnSelectListItem expand(CqnExpand expand) {
			CdsEntity target = getRefTarget(expand.ref());
			if (target != null && isSingleton(target)) {
				// An expand into a singleton is capped to one row.
				return CQL.copy(expand).limit(1);
			}
			return expand;
		}

		@Override
		protected TargetAwareCqnModifier create(CdsEntity target) {
			// Nested modifiers carry the same service and mode.
			return new SingletonModifier(this.analyzer, this.service, target, this.mode);
		}

		public Map<String, Object> getKeysToMove() {
			return keysToMove;
		}
	}
}
