/*
 * Supplies the default `@On` handlers, all at order 11000, for every authorization service. It
 * covers restriction lookup, yes/no access checks for services, entities, functions and actions,
 * and computation of a row-level where predicate. Restriction lookups go through a tenant-aware
 * cache of `RestrictionLookup`, and privilege conditions are resolved through a second cache of
 * `PredicateLookup`. The access checks fetch a restriction via `RestrictionUtils` and grant access
 * when none exists. The where handler ORs privilege conditions within a restriction and ANDs
 * across restrictions, with null meaning "no filter".
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.authorization.ActionAccessEventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.authorization.CalcWhereConditionEventContext;
import com.sap.cds.services.authorization.EntityAccessEventContext;
import com.sap.cds.services.authorization.FunctionAccessEventContext;
import com.sap.cds.services.authorization.GetRestrictionEventContext;
import com.sap.cds.services.authorization.ServiceAccessEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.TenantAwareCache;
import com.sap.cds.services.utils.model.Privilege;
import com.sap.cds.services.utils.model.Restriction;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = "*", type = AuthorizationService.class)
public class AuthorizationDefaultOnHandler implements EventHandler {
	private static final Logger logger = LoggerFactory.getLogger(AuthorizationDefaultOnHandler.class);

	/**
	 * Each `findOrCreate()` call yields the `RestrictionLookup` held for the current tenant, built
	 * by its constructor reference on first use.
	 */
	private final TenantAwareCache<RestrictionLookup, CdsModel> restrictionLookupCache;
	private final TenantAwareCache<PredicateLookup, CdsModel> predicateLookupCache;

	/**
	 * Both caches are bound to the runtime so each can pick its entry per tenant.
	 */
	AuthorizationDefaultOnHandler(CdsRuntime runtime) {
		restrictionLookupCache = TenantAwareCache.create(RestrictionLookup::new, runtime);
		predicateLookupCache = TenantAwareCache.create(PredicateLookup::new, runtime);
	}

	@On
	@HandlerOrder(11000)
	protected void defaultGetRestriction(GetRestrictionEventContext context) {
		Restriction restriction = null;
		// `ACTION` and `FUNCTION` also pass the event name, so the lookup is for that operation on
		// the named entity. Any other kind throws `UNSUPPORTED_RESTRICTION` instead of storing a
		// result.
		switch (context.getKind()) {
		case SERVICE:
			restriction = restrictionLookupCache.findOrCreate().retrieveServiceRestriction(context.getModel(),
					context.getName());
			break;
		case ENTITY:
			restriction = restrictionLookupCache.findOrCreate().retrieveEntityRestriction(context.getModel(),
					context.getName());
			break;
		case ACTION:
			restriction = restrictionLookupCache.findOrCreate().lookupActionRestriction(context.getModel(),
					context.getName(), context.getEventName());
			break;
		case FUNCTION:
			restriction = restrictionLookupCache.findOrCreate().lookupFunctionRestriction(context.getModel(),
					context.getName(), context.getEventName());
			break;
		default:
			throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_RESTRICTION, context.getName(),
					context.getKind());
		}
		context.setResult(restriction);
	}

	@On
	@HandlerOrder(11000)
	protected void defaultHasServiceAccess(ServiceAccessEventContext context) {
		String event = context.getAccessEventName();
		String service = context.getAccessServiceName(); // NOSONAR

		// Access defaults to granted; only an existing restriction can deny it.
		boolean result = true;

		Restriction restriction = RestrictionUtils.getServiceRestriction(context.getService(), service, event);

		if (restriction != null) {
			result = RestrictionUtils.passesRestriction(restriction, context.getUserInfo(), event);
		}
		context.setResult(result);
	}

	@On
	@HandlerOrder(11000)
	protected void defaultHasEntityAccess(EntityAccessEventContext context) {
		boolean result = true;
		String event = context.getAccessEventName();
		String authorizationEntityName = context.getAccessEntityName();

		// check without where constraint: without where the result must be boolean
		Restriction restriction = RestrictionUtils.getEntityRestriction(context.getService(), authorizationEntityName,
				event);
		// Only a restriction the user fails for this event flips the result, so a missing
		// restriction leaves access granted.
		if (restriction != null && !RestrictionUtils.passesRestriction(restriction, context.getUserInfo(), event)) {
			logger.debug("No authorization to send event '{}' to entity '{}'", event, authorizationEntityName);
			result = false;
		}

		context.setResult(result);
	}

	@On
	@HandlerOrder(11000)
	protected void defaultHasFunctionAccess(FunctionAccessEventContext context) {
		String functionName = context.getFunctionName();
		String entityName = context.getEntityName();

		boolean result = true;

		Restriction restriction = RestrictionUtils.getFunctionRestriction(context.getService(), entityName,
				functionName);
		// Function and action checks pass the `ALL` grant string instead of an event name when
		// matching the user's privileges.
		if (restriction != null) {
			result = RestrictionUtils.passesRestriction(restriction, context.getUserInfo(),
					Privilege.PredefinedGrant.ALL.toString());
		}

		context.setResult(result);
	}

	@On
	@HandlerOrder(11000)
	protected void defaultHasActionAccess(ActionAccessEventContext context) {
		String actionName = context.getActionName();
		String entityName = context.getEntityName();

		boolean result = true;

		Restriction restriction = RestrictionUtils.getActionRestriction(context.getService(), entityName, actionName);
		if (restriction != null) {
			result = RestrictionUtils.passesRestriction(restriction, context.getUserInfo(),
					Privilege.PredefinedGrant.ALL.toString());
		}

		context.setResult(result);
	}

	@On
	@HandlerOrder(11000)
	protected void defaultCalcWhereCondition(CalcWhereConditionEventContext context) {
		String event = context.getEventName();
		String entityName = context.getEntityName();

		// Null means the user may see every row; a non-null predicate filters rows.
		CqnPredicate result = null;

		// Holds at most two entries: the entity restriction plus one action or function
		// restriction.
		List<Restriction> restrictions = new ArrayList<>(2);
		boolean isStandardCdsEvent = CdsModelUtils.isStandardCdsEvent(event);
		{
			Restriction modelRestriction = RestrictionUtils.getEntityRestriction(context.getService(), entityName,
					event);
			if (modelRestriction != null) {
				restrictions.add(modelRestriction);
			}
		}
		// For custom events the action is checked first, so if the entity has both an action and a
		// function with this name, only the action restriction is added.
		if (!isStandardCdsEvent) {
			if (CdsModelUtils.getAction(context.getCdsRuntime().getCdsModel(), entityName, event).isPresent()) {
				Restriction modelRestriction = RestrictionUtils.getActionRestriction(context.getService(), entityName,
						event);
				if (modelRestriction != null) {
					restrictions.add(modelRestriction);
				}
			} else if (CdsModelUtils.getFunction(context.getCdsRuntime().getCdsModel(), entityName, event)
					.isPresent()) {
				Restriction modelRestriction = RestrictionUtils.getFunctionRestriction(context.getService(), entityName,
						event);
				if (modelRestriction != null) {
					restrictions.add(modelRestriction);
				}
			}
		}

		for (Restriction restriction : restrictions) {
			CqnPredicate restrictionResult = null;

			// the privileges of the restriction that the user passes
			List<Privilege> privileges = RestrictionUtils
					.passingPrivilegesOfRestriction(restriction, context.getUserInfo(), event).toList();

			// Privileges the user passes are combined with OR; a privilege with no condition ends
			// the loop because it grants every row.
			for (Privilege privilege : privileges) {
				CqnPredicate cqnPredicate = null;
				if (privilege.hasWhere()) {
					try {
						logger.debug("Resolving 'where' condition '{}'", privilege.getCxnWhereCondition());
						cqnPredicate = predicateLookupCache.findOrCreate().resolvePredicate(privilege,
								context.getUserInfo());
					} catch (Exception e) {
						// Multiple values for one user attribute become an "event forbidden"
						// status; any other resolution failure becomes `INVALID_WHERE_CONDITION`
						// carrying the raw condition text.
						if (e instanceof PredicateResolver.MultipleAttributeValuesNotSupportedException) {
							PredicateResolver.MultipleAttributeValuesNotSupportedException attributeException = (PredicateResolver.MultipleAttributeValuesNotSupportedException) e;
							logger.debug(
									"No authorization to send event '{}' to entity '{}' because user {} has multiple values for attribute '{}' (filter resource '{}')",
									event, entityName, context.getUserInfo().getName(),
									attributeException.getAttributeName(), attributeException.getResourceName(), e);
							throw new ErrorStatusException(CdsErrorStatuses.EVENT_FORBIDDEN_UNSUPPORTED_USER_ATTRIBUTES,
									event, entityName, attributeException.getAttributeName(), e);
						}
						throw new ErrorStatusException(CdsErrorStatuses.INVALID_WHERE_CONDITION,
								privilege.getCxnWhereCondition(), entityName, event, context.getUserInfo().getName(),
								e);
					}
				} else if (!StringUtils.isEmpty(privilege.getWhereCQL())) {
					// A privilege that reports no resolvable where but still has where CQL text is
					// rejected as inconsistent, rather than treated as unrestricted.
					throw new ErrorStatusException(CdsErrorStatuses.INCONSISTENT_WHERE_CONDITION,
							privilege.getWhereCQL(), entityName);
				}

				// Example: privileges with conditions a and b give "a or b". A third privilege
				// without a condition resets this to null and breaks, so that restriction filters
				// nothing.
				if (cqnPredicate == null) { // new condition is all
					// a privilege without condition grants all --> restriction is "all"
					restrictionResult = null;
					break;
				} else if (restrictionResult != null) {
					restrictionResult = CQL.or(restrictionResult, cqnPredicate);
				} else {
					restrictionResult = cqnPredicate;
				}
			}

			// restrictions are "anded"
			if (result != null) {
				// Restrictions are ANDed, and a null (unrestricted) restriction leaves the result
				// unchanged. Example: entity restriction gives "a" and action restriction gives
				// null, so the result is "a"; two restrictions giving "a" and "b" result in "a and
				// b".
				result = (restrictionResult != null) ? CQL.and(result, restrictionResult) : result;
			} else {
				result = restrictionResult;
			}
		}

		context.setResult(result);
	}

}
