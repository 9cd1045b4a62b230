/*
 * After CREATE and UPDATE, checks that the written rows satisfy the user's authorization condition
 * and throws a FORBIDDEN_VALUE error otherwise. Keys are taken from the statement, or from the
 * result when the statement's keys are incomplete. The check itself is a probe select in
 * QueryAuthorizationCheckHelper that looks for a keyed row failing the condition.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = "*", type = ApplicationService.class)
public class InstanceBasedAuthorizationPayloadHandler implements EventHandler {
	private static final Logger logger = LoggerFactory.getLogger(InstanceBasedAuthorizationPayloadHandler.class);

	@After(event = { "CREATE", "UPDATE" })
	@HandlerOrder(-11100)
	private void checkPayloadAuthorization(EventContext context) {
		if (context.getUserInfo().isPrivileged()) {
			// For a privileged user, no restrictions apply.
			return;
		}

		final CdsEntity target = context.getTarget();
		final AuthorizationService authService = context.getServiceCatalog()
				.getService(AuthorizationService.class, "AuthorizationService$Default");

		// The target is dereferenced without a null check here. A null condition means no instance
		// restriction applies to this entity and event.
		CqnPredicate authFilter = authService.calcWhereCondition(target.getQualifiedName(), context.getEvent());

		if (authFilter == null) {
			return;
		}

		// Without key elements no written row can be identified, so the restriction cannot be
		// checked.
		if (context.getTarget().keyElements().findAny().isEmpty()) {
			logger.debug("Restriction on entity '{}' is ignored, because it has no keys", target.getQualifiedName());
			return;
		}

		CqnPredicate keyFilter = QueryAuthorizationCheckHelper.keyFilterFromStatement(context);
		// CQL.FALSE works as a marker compared by identity. It means the statement gave no
		// complete keys, for example when key values only exist in the result.
		if (keyFilter == CQL.FALSE) {
			Result result = (Result) context.get("result");
			keyFilter = QueryAuthorizationCheckHelper.keyFilterFromResult(context, result);
			if (keyFilter == CQL.FALSE) {
				logger.debug(
						"Payload of the entity defines no key values or the key values are incomplete. Restriction is ignored.");
				return;
			}
		}

		// True when no row matches the key filter while failing the authorization condition.
		final boolean hasAccess = QueryAuthorizationCheckHelper.checkAccessWithSelect(context, keyFilter, authFilter);

		if (!hasAccess) {
			throw new ErrorStatusException(CdsErrorStatuses.FORBIDDEN_VALUE, target.getQualifiedName());
		}
	}
}
