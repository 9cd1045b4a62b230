/*
 * Before CREATE, UPDATE and UPSERT, checks that managed to-one associations annotated with
 * @assert.target, and not cascading on insert or update, point to rows that exist. A DataProcessor
 * walks the payload, and each entry adds a Validation to a shared list, holding the target key
 * values taken from foreign key fields or nested association data. Each Validation then runs an
 * existence query through the service. Those whose target is found are dropped. The rest are
 * reported as TARGET_ENTITY_MISSING.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.impl.PathImpl;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.impl.utils.ValidatorUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.OnConditionAnalyzer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

@ServiceName(value = "*", type = ApplicationService.class)
public class TargetAssertionHandler implements EventHandler {

	@Before(event = { CqnService.EVENT_CREATE, CqnService.EVENT_UPDATE, CqnService.EVENT_UPSERT })
	@HandlerOrder(11100)
	public void run(EventContext context) {
		// Action fills this list during the traversal, and the list is pruned afterwards, so it
		// must be mutable.
		List<Validation> validations = new LinkedList<>();

		// Check references to existing entities that are specified within @assert.target
		DataProcessor.create().action(new Action(validations))
				.process(CdsServiceUtils.getEntities(context), context.getTarget());

		// If target entity is present, there's nothing to check
		validations.removeIf(check -> isTargetPresent((CqnService) context.getService(),
				check.getTarget(), check.getKeys()));

		validations.forEach(error -> {
			// Errors go on each foreign key element that supplied a value. If the keys came only
			// from nested association data, the set is empty and the error goes on the association
			// instead.
			if (!error.getForeignKeyNames().isEmpty()) {
				error.getForeignKeyNames().forEach(
						item -> ValidatorUtils.handleValidationError(context, error.getPath(), error.getSource().getElement(item), CdsErrorStatuses.TARGET_ENTITY_MISSING));
			} else {
				ValidatorUtils.handleValidationError(context, error.getPath(), error.getAssociation(),
					CdsErrorStatuses.TARGET_ENTITY_MISSING);
			}
		});
	}

	private static class Action implements DataProcessor.Action {
		private final List<Validation> validations;

		/**
		 * The annotation defaults to false, so only associations explicitly marked true are
		 * considered.
		 */
		private static final Predicate<CdsElement> isAssociationRelevant = assoc -> Objects
				.requireNonNull((Boolean) CdsAnnotations.ASSERT_TARGET.getOrValue(assoc, false))
				&& CdsModelUtils.managedToOne(assoc.getType())
				&& !(CdsModelUtils.isCascading(CdsModelUtils.CascadeType.INSERT, assoc))
				&& !(CdsModelUtils.isCascading(CdsModelUtils.CascadeType.UPDATE, assoc));

		public Action(List<Validation> validations) {
			this.validations = validations;
		}

		@Override
		public void entry(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> sourceData) {
			// Called for every structured entry in the payload, including nested ones, so
			// associations at any depth are collected.
			type.associations()
					.filter(isAssociationRelevant)
					.forEach(assoc -> {
						// Extract foreign keys
						OnConditionAnalyzer onConditionAnalyzer = new OnConditionAnalyzer(assoc, false);

						String assocName = assoc.getName();
						// Missing or null association data means there are no nested key values, and
						// only foreign key fields count.
						Map<String, Object> targetData = (Map<String, Object>) Objects.requireNonNullElse(
								sourceData.get(assocName), Collections.emptyMap());
						Map<String, Object> targetPKs = new HashMap<>();
						Set<String> fkNames = new HashSet<>();

						// Maps each foreign key element of the source to a reference to the target
						// key. For example, author_ID maps to a reference whose last segment is
						// ID.
						Map<String, CqnValue> fkMapping = onConditionAnalyzer.getFkMapping();
						fkMapping.forEach((fk, pkRef) -> {
							String pk = pkRef.asRef().lastSegment();
							Object fkValue = sourceData.get(fk);
							// Null foreign keys are not recorded, so they neither count toward a
							// complete key nor receive an error.
							if (fkValue != null) {
								targetPKs.put(pk, fkValue);
								fkNames.add(fk);
							}
							// Give precedence to the key value in the association data over the foreign key field
							Object pkValue = targetData.get(pk);
							// The nested value overwrites the foreign key value, but fkNames keeps
							// the foreign key, so a missing target is still reported on that
							// field.
							if (pkValue != null) {
								targetPKs.put(pk, pkValue);
							}
						});
						// Only complete keys are checked. With a two-part key and only one value
						// present, or with no values at all, no Validation is added.
						if (targetPKs.size() == fkMapping.size()) {
							// there is a non-null value for each PK -> validate target
							validations.add(new Validation(((PathImpl) path).append(element, type, sourceData), assoc, targetPKs, fkNames));
						}
					});
		}
	}

	private boolean isTargetPresent(CqnService service, CdsEntity target, Map<String, Object> content) {
		// For draft-enabled targets only the active version counts. This also mutates the
		// Validation's key map.
		if (DraftUtils.isDraftEnabled(target)) {
			content.put("IsActiveEntity", true);
		}
		// Selects a constant with limit 1, so only the existence of a row matters. It skips
		// localized views and takes a shared lock on the match.
		CqnSelect existenceCheck = SelectBuilder.from(target.getQualifiedName())
				.hint("ignoreLocalizedViews", true)
				.columns(CQL.constant(1).as("ID"))
				.limit(1)
				.matching(content)
				.lock(CqnLock.Mode.SHARED);

		return service.run(existenceCheck).first().isPresent();
	}

	/**
	 * Pairs a payload path and an association with the target key values and the foreign key names
	 * that supplied them.
	 */
	private static class Validation {
		private final Path path;
		private final CdsElement association;
		private final Map<String, Object> keys;
		private final Set<String> foreignKeyNames;

		private Validation(Path path, CdsElement association, Map<String, Object> keys, Set<String> foreignKeyNames) {
			this.path = path;
			this.association = association;
			this.keys = keys;
			this.foreignKeyNames = foreignKeyNames;
		}

		public Set<String> getForeignKeyNames() {
			return foreignKeyNames;
		}

		/**
		 * The source is the type declaring the association, used to look up foreign key elements
		 * by name.
		 */
		public CdsStructuredType getSource() {
			return association.getDeclaringType();
		}

		public CdsEntity getTarget() {
			return association.getType().as(CdsAssociationType.class).getTarget();
		}

		public Path getPath() {
			return path;
		}

		public CdsElement getAssociation() {
			return association;
		}

		public Map<String, Object> getKeys() {
			return keys;
		}
	}
}
