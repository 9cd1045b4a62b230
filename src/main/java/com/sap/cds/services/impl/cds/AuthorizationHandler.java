package com.sap.cds.services.impl.cds;

import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

/**
 * Enforces authorization checks derived from the current CDS service- or entity model for events sent to application services.
 * Authorization checks are only executed for non-privileged users.
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class AuthorizationHandler implements EventHandler
{

	/**
	 * Privileged users skip every check, including the row-level predicates. -10900 sits between
	 * -11000 of checkEntityFitsService and -10800 of the capability checks.
	 */
	@Before(event = "*")
	@HandlerOrder(-10900)
	private void checkAuthorization(EventContext context)
	{
		if (!context.getUserInfo().isPrivileged()) {
			authorizeOrThrow(context);
		}
	}

	private void authorizeOrThrow(EventContext context)
	{
		// Always uses the authorization service registered as "AuthorizationService$Default".
		AuthorizationService authService = context.getServiceCatalog().getService(AuthorizationService.class, "AuthorizationService$Default");

		String event = context.getEvent();
		// The @ServiceName filter limits this handler to application services, which this cast
		// relies on.
		String serviceName = ((ApplicationService) context.getService()).getDefinition().getQualifiedName();

		// service access check
		if (!authService.hasServiceAccess(serviceName, event)) {
			// throwOnAuthorizationError always throws, so later checks run only after service
			// access is granted.
			throwOnAuthorizationError(context, event, serviceName);
		}

		// entity access
		CdsEntity targetEntity = context.getTarget();
		String entityName = null;
		if (targetEntity != null) {
			entityName = targetEntity.getQualifiedName();
			CqnStatement query = null;
			// The query is passed only when "cqn" holds a CqnStatement; otherwise hasEntityAccess
			// receives null.
			Object cqn = context.get("cqn");
			if (cqn instanceof CqnStatement) {
				query = (CqnStatement) cqn;
			}
			if (!authService.hasEntityAccess(entityName, event, query)) {
				throwOnAuthorizationError(context, event, entityName);
			}
		}

		// action / function access (if the event is not a known standard event)
		//
		String actionOrFunctionName = targetEntity == null ? serviceName + "." + event : event;
		if (!CdsModelUtils.isStandardCdsEvent(event)) {
			// The function check also runs when an action of that name exists and access to it was
			// granted.
			if (CdsModelUtils.getAction(context.getModel(), entityName, actionOrFunctionName).isPresent() &&
					!authService.hasActionAccess(entityName, actionOrFunctionName)) {
				throwOnAuthorizationError(context, actionOrFunctionName, entityName != null ? entityName : serviceName);
			} else {
				if (CdsModelUtils.getFunction(context.getModel(), entityName, actionOrFunctionName).isPresent() &&
						!authService.hasFunctionAccess(entityName, actionOrFunctionName)) {
					throwOnAuthorizationError(context, actionOrFunctionName, entityName != null ? entityName : serviceName);
				}
			}
		}
	}

	/**
	 * Did authorization fail because the user was not authenticated or not authorized?
	 * Raise the corresponding error.
	 * 
	 * @param context
	 *          the {@link EventContext} containing the {@link UserInfo}
	 * @param event
	 *          to authorize
	 * @param cdsElement
	 *          to authorize
	 */
	private static void throwOnAuthorizationError(EventContext context, String event, String cdsElement)
	{
		// Never returns normally: authenticated users get EVENT_FORBIDDEN, anonymous users get
		// EVENT_UNAUTHENTICATED.
		if (context.getUserInfo().isAuthenticated()) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_FORBIDDEN, event, cdsElement);
		} else {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_UNAUTHENTICATED, event, cdsElement);
		}
	}

}
