/*
 * Before DELETE, UPDATE, draftEdit and, when enabled, custom events, rejects the event with
 * EVENT_FORBIDDEN if a stored row addressed by the statement's keys fails the user's authorization
 * condition. It runs only for non-privileged users, for events with a target and a filterable
 * statement, and when a condition exists. An explicit error is raised here rather than the row
 * just being left out through an appended where condition. The custom-event flag is read once from
 * configuration in the constructor.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

@ServiceName(value = "*", type = ApplicationService.class)
public class InstanceBasedAuthorizationRejectionHandler implements EventHandler {
	private final boolean regardCustomEvents;

	public InstanceBasedAuthorizationRejectionHandler(CdsRuntime runtime) {
		CdsProperties.Security.Authorization authorization = runtime.getEnvironment().getCdsProperties()
				.getSecurity().getAuthorization();
		this.regardCustomEvents = authorization.getInstanceBased().getCustomEvents().isEnabled();
	}

	@Before(event = "*")
	@HandlerOrder(-10700)
	private void checkAuthorization(EventContext context) {
		if (context.getUserInfo().isPrivileged()) {
			// For a privileged user, no restrictions apply.
			return;
		}

		if (!isRelevantEventForRejectionHandler(context)) {
			return;
		}

		final CdsEntity targetEntity = context.getTarget();
		final String eventName = context.getEvent();

		// Non-null here because isRelevantEventForRejectionHandler requires a target.
		final String targetEntityName = targetEntity.getQualifiedName();

		final AuthorizationService authService = context.getServiceCatalog()
				.getService(AuthorizationService.class, "AuthorizationService$Default");
		CqnPredicate authFilter = authService.calcWhereCondition(targetEntityName, eventName);

		if (authFilter == null) {
			// no conditions -> no checks
			return;
		}

		CqnPredicate keyFilter = QueryAuthorizationCheckHelper.keyFilterFromStatement(context);
		// Statements whose keys are missing or incomplete, or that address an inactive draft row,
		// cannot be checked upfront and pass this handler unchanged.
		if (keyFilter == CQL.FALSE) {
			// We could not reject it beforehand, so we accept
			return;
		}

		final boolean hasAccess = QueryAuthorizationCheckHelper.checkAccessWithSelect(context, keyFilter, authFilter);

		if (!hasAccess) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_FORBIDDEN, eventName,
					targetEntity.getQualifiedName());
		}

	}

	/**
	 * True only when the event matches, a target exists and "cqn" holds a filterable statement.
	 * Unlike InstanceBasedAuthorizationHandler, draftActivate is not listed here.
	 */
	private boolean isRelevantEventForRejectionHandler(EventContext context) {
		String eventName = context.getEvent();
		if ((eventName.equals("DELETE")
				|| eventName.equals("UPDATE")
				|| eventName.equals("draftEdit")
				|| regardCustomEvents && !CdsModelUtils.isStandardCdsEvent(eventName))
				&& (context.getTarget() != null)
				&& context.get("cqn") instanceof CqnFilterableStatement)
		{
			return true;
		}
		return false;
	}
}
