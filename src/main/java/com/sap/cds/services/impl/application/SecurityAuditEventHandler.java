/*
 * Audits forbidden requests: after each error response of any application lifecycle service, it
 * checks the configured unauthorized-request standard event and, if enabled, emits an
 * unauthorized-request audit event to the injected audit log service, carrying the exception's
 * message as the reason.
 */
package com.sap.cds.services.impl.application;

import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.application.ErrorResponseEventContext;
import com.sap.cds.services.auditlog.AuditLogService;
import com.sap.cds.services.auditlog.event.UnauthorizedRequestEventContext;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.ServiceName;

/**
 * Logs security events to the {@link AuditLogService}.
 * <p>
 * Currently, logs 403 exceptions.
 */
@ServiceName(value = "*", type = ApplicationLifecycleService.class)
public class SecurityAuditEventHandler implements EventHandler {
	private AuditLogService auditLogService;

	public SecurityAuditEventHandler(AuditLogService auditLogService) {
		this.auditLogService = auditLogService;
	}

	@After
	public void logSecurityError(ErrorResponseEventContext context) {
		// The setting is read from the runtime environment on each error response, not cached.
		boolean isForbiddenEnabled = getStandardEvents(context).getUnauthorizedRequestEvent().isEnabled();
		if (isForbiddenEnabled) {
			// Only errors whose HTTP status equals that of ErrorStatuses.FORBIDDEN are logged, so
			// any other status emits nothing.
			int httpStatus = context.getException().getErrorStatus().getHttpStatus();
			if (isForbiddenEnabled && httpStatus == ErrorStatuses.FORBIDDEN.getHttpStatus()) {
				UnauthorizedRequestEventContext ctx = UnauthorizedRequestEventContext.create();
				// The exception message is stored under the "rejectReason" key.
				ctx.put("rejectReason", context.getException().getMessage());
				auditLogService.emit(ctx);
			}
		}
	}

	/**
	 * Resolves the audit-log standard-event settings through the event context's runtime.
	 */
	private static CdsProperties.AuditLog.StandardEvents getStandardEvents(EventContext ctx) {
		return ctx.getCdsRuntime().getEnvironment().getCdsProperties().getAuditLog().getStandardEvents();
	}
}
