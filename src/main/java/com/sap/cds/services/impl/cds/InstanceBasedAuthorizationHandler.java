/*
 * Adds instance-based authorization conditions to the statements of non-privileged users before
 * any event on an application service runs. READ statements are either rebuilt through CQL.copy
 * with a modifier, when deep authorization is enabled, or get the authorization service's where
 * condition appended. DELETE, UPDATE, draftEdit, draftActivate and, when enabled, custom events
 * with a target get the condition appended to the filterable statement stored under "cqn". For
 * draft-enabled targets the condition is widened so inactive rows stay reachable, except on
 * draftActivate while input-data checks are off. All three configuration flags are read once in
 * the constructor and never change afterwards.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.authorization.PathExpressionPredicateConverter;
import com.sap.cds.services.impl.authorization.ReadStatementAuthorizationModifier;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.model.CqnUtils;
import com.sap.cds.util.CqnStatementUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = "*", type = ApplicationService.class)
public class InstanceBasedAuthorizationHandler implements EventHandler {
	private static final Logger logger = LoggerFactory.getLogger(InstanceBasedAuthorizationHandler.class);

	private final boolean authorizeDeeply;
	private final boolean regardCustomEvents;
	private final boolean checkInputData;

	public InstanceBasedAuthorizationHandler(CdsRuntime runtime) {
		CdsProperties.Security.Authorization authorization = runtime.getEnvironment().getCdsProperties()
				.getSecurity().getAuthorization();
		this.authorizeDeeply = authorization.getDeep().isEnabled();
		this.regardCustomEvents = authorization.getInstanceBased().getCustomEvents().isEnabled();
		this.checkInputData = authorization.getInstanceBased().getCheckInputData().isEnabled();
	}

	@Before(event = "*")
	@HandlerOrder(-10600)
	private void checkAuthorization(EventContext context) {
		if (!context.getUserInfo().isPrivileged()) {
			extendStatements(context);
		}
	}

	/**
	 * Plain || and && precedence makes the last clause one conjunct, so a custom event counts only
	 * when custom events are enabled, the event is not a standard CDS event and it has a target
	 * entity.
	 */
	private boolean isRelevantEvent(final String eventName, final String entityName) {
		return eventName.equals("DELETE")
				|| eventName.equals("UPDATE")
				|| eventName.equals("draftEdit")
				|| eventName.equals("draftActivate")
				|| regardCustomEvents && !CdsModelUtils.isStandardCdsEvent(eventName) && entityName != null;
	}

	private void extendStatements(final EventContext context) {
		final AuthorizationService authService = context.getServiceCatalog()
				.getService(AuthorizationService.class, "AuthorizationService$Default");
		final String event = context.getEvent();
		final String serviceName = ((ApplicationService) context.getService()).getDefinition().getQualifiedName();

		final CdsEntity targetEntity = context.getTarget();
		String targetEntityName = null;
		if (targetEntity != null) {
			targetEntityName = targetEntity.getQualifiedName();
		}
		if (event.equals("READ")) {
			final CdsReadEventContext cdsContext = context.as(CdsReadEventContext.class);
			// The modifier receives the read context and rewrites the copied select, so the
			// secured copy replaces the original statement instead of just getting a where clause.
			if (authorizeDeeply) {
				final CqnSelect secured = CQL.copy(cdsContext.getCqn(),
						new ReadStatementAuthorizationModifier(authService, cdsContext));
				if (logger.isDebugEnabled()) {
					logger.debug("Statement is extended with security conditions for target '{}' of service '{}': '{}'",
							targetEntityName, serviceName, CqnStatementUtils.anonymizeStatement(secured));
				}
				cdsContext.setCqn(secured);
			} else {
				CqnSelect select = cdsContext.getCqn();
				// For READ the path is not rewritten, so the condition is appended to the select
				// exactly as the authorization service returns it (plus the draft widening).
				CqnPredicate whereCondition = adaptWhereConditionForDraftIfNecessary(authService, event, targetEntity, false);
				if (whereCondition != null) {
					select = CqnUtils.addWhere(select, whereCondition);
				}
				cdsContext.setCqn(select);
			}
		} else if (isRelevantEvent(event, targetEntityName)) {
			final CqnPredicate whereCondition = adaptWhereConditionForDraftIfNecessary(authService, event, targetEntity, true);
			if (whereCondition != null) {
				// When "cqn" holds no filterable statement, the predicate is still computed and
				// logged but nothing is applied to the statement.
				if (context.get("cqn") instanceof CqnFilterableStatement cqn) {
					context.put("cqn", CqnUtils.addWhere(cqn, whereCondition));
				}
				if(logger.isDebugEnabled()) {
					logger.debug("Created CQN authorization predicate {} for entity '{}' of service '{}', event {} and user {}",
						whereCondition.toJson(), targetEntityName, serviceName, event, context.getUserInfo().getName());
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("No CQN authorization predicate required for entity '{}' of service '{}', event {} and user {}",
							targetEntityName, serviceName, event, context.getUserInfo().getName());
				}
			}
		}
		// Logged for every non-privileged call that reaches this point, including events where no
		// condition was added.
		logger.debug("Instance-based authorization check passed for event '{}' on service '{}'", event, serviceName);
	}

	/**
	 * Returns null when the authorization service reports no restriction. With a null target it
	 * passes a null entity name to the service and skips both path rewriting and draft widening.
	 */
	private CqnPredicate adaptWhereConditionForDraftIfNecessary(AuthorizationService authService, String eventName, CdsEntity targetEntity, boolean rewritePath) {
		if(targetEntity == null){
			return authService.calcWhereCondition(null, eventName);
		}
		CqnPredicate whereCondition = authService.calcWhereCondition(targetEntity.getQualifiedName(), eventName);
		if(whereCondition == null) {
			return null;
		}
		// Only draftActivate with checkInputData off gives false. Example: draftActivate and
		// checkInputData=false give relaxInactive=false, so the condition is checked on the
		// SiblingEntity target and not OR-ed with IsActiveEntity=false.
		boolean relaxInactive = checkInputData || !"draftActivate".equals(eventName);
		if(rewritePath) {
			CdsEntity existsTarget = relaxInactive ? targetEntity : targetEntity.getTargetOf("SiblingEntity");
			whereCondition = PathExpressionPredicateConverter.convert(existsTarget, whereCondition);
		}
		if(relaxInactive && DraftUtils.isDraftEnabled(targetEntity)) {
			// Example: a condition createdBy = 'u' becomes createdBy = 'u' OR IsActiveEntity =
			// false, so draft rows pass regardless of the original condition.
			return CQL.or(whereCondition, CQL.get("IsActiveEntity").eq(false));
		}
		return whereCondition;
	}
}
