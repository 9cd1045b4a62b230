/*
 * Implements the audit log service as a delegating service. Each log method wraps its payload in
 * the matching typed log and context and passes it to emit. Before delegating, emit fills DATA and
 * createdAt for the standard tenant-lifecycle and unauthorized-request events when those are
 * enabled in the CDS properties. For securityLog and unauthorizedRequest it also clears the
 * service's outbox info. A final On handler marks every event as completed.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.auditlog.Access;
import com.sap.cds.services.auditlog.Action;
import com.sap.cds.services.auditlog.AuditLogService;
import com.sap.cds.services.auditlog.ConfigChange;
import com.sap.cds.services.auditlog.ConfigChangeLog;
import com.sap.cds.services.auditlog.ConfigChangeLogContext;
import com.sap.cds.services.auditlog.DataAccessLog;
import com.sap.cds.services.auditlog.DataAccessLogContext;
import com.sap.cds.services.auditlog.DataModification;
import com.sap.cds.services.auditlog.DataModificationLog;
import com.sap.cds.services.auditlog.DataModificationLogContext;
import com.sap.cds.services.auditlog.SecurityLog;
import com.sap.cds.services.auditlog.SecurityLogContext;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.impl.auditlog.events.TenantOffboardedEvent;
import com.sap.cds.services.impl.auditlog.events.TenantOnboardedEvent;
import com.sap.cds.services.impl.auditlog.events.security.UnauthorizedRequestEvent;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.runtime.CdsRuntime;

import java.time.Instant;
import java.util.List;

public class AuditLogServiceImpl extends ServiceDelegator implements AuditLogService {

	/**
	 * The runtime is kept for reading the standard-event settings on each emit.
	 */
	AuditLogServiceImpl(String name, CdsRuntime runtime) {
		super(name);
		this.runtime = runtime;
	}

	@Override
	public void logDataAccess(List<Access> accesses) {
		// Each log method follows the same steps: build the payload, put it in a typed context,
		// emit; the event name therefore comes from the context type.
		DataAccessLog log = DataAccessLog.create();
		log.setAccesses(accesses);
		DataAccessLogContext context = DataAccessLogContext.create();
		context.setData(log);
		emit(context);
	}

	@Override
	public void logDataModification(List<DataModification> modifications) {
		DataModificationLog log = DataModificationLog.create();
		log.setModifications(modifications);
		DataModificationLogContext context = DataModificationLogContext.create();
		context.setData(log);
		emit(context);
	}

	public void logConfigChange(Action action, List<ConfigChange> configurations) {
		ConfigChangeLog changeLog = ConfigChangeLog.create();
		changeLog.setAction(action);
		changeLog.setConfigurations(configurations);
		ConfigChangeLogContext context = ConfigChangeLogContext.create();
		context.setData(changeLog);
		emit(context);
	}

	public void logSecurityEvent(String action, String data) {
		SecurityLog log = SecurityLog.create();
		log.setAction(action);
		log.setData(data);
		SecurityLogContext context = SecurityLogContext.create();
		context.setData(log);
		emit(context);
	}

	@Override
	public void emit(EventContext context) {
		// Must run before super.emit so that handlers, and any outbox, receive the generated
		// payload.
		prepareStandardAuditlogEvents(context);
		// 'securityLog' and 'unauthorizedRequest' events are emitted without outbox
		if (context.getEvent().equals("securityLog") ||
			context.getEvent().equals("unauthorizedRequest") ) {
			// Clears outbox info on this service's SPI before delegating these two events, which
			// are emitted directly.
			CdsServiceUtils.getServiceSPI(this).setOutboxInfo(null);
		}

		super.emit(context);
	}

	private void prepareStandardAuditlogEvents(EventContext context) {
		CdsProperties.AuditLog.StandardEvents standardEvents = runtime.getEnvironment()
				.getCdsProperties()
				.getAuditLog()
				.getStandardEvents();

		// Only fills events that have no DATA yet, so payloads that already exist, such as those
		// restored by AuditLogOutboxHandler, are kept.
		if (standardEvents.isEnabled() && context.get("data") == null) {
			// Boolean.TRUE.equals treats a null setting the same as disabled.
			if (Boolean.TRUE.equals(standardEvents.getTenantLifecycleEvents().isEnabled()) &&
					"tenantOnboarded".equals(context.getEvent())) {
				// The tenant is taken from the context's "tenant" entry; a missing entry passes
				// null to the event factory.
				String tenant = (String) context.get("tenant");
				TenantOnboardedEvent tenantOnboarded = TenantOnboardedEvent.create(tenant, runtime);
				context.put("createdAt", Instant.now());
				context.put("data", tenantOnboarded);

			} else if (Boolean.TRUE.equals(standardEvents.getTenantLifecycleEvents().isEnabled()) &&
					"tenantOffboarded".equals(context.getEvent())) {
				String tenant = (String) context.get("tenant");
				TenantOffboardedEvent tenantOffboarded = TenantOffboardedEvent.create(tenant, runtime);
				context.put("createdAt", Instant.now());
				context.put("data", tenantOffboarded);

			} else if (Boolean.TRUE.equals(standardEvents.getUnauthorizedRequestEvent().isEnabled()) &&
					"unauthorizedRequest".equals(context.getEvent())) {
				// The reject reason comes from the caller's "rejectReason" context entry.
				String rejectReason = (String) context.get("rejectReason");
				UnauthorizedRequestEvent unauthorized = UnauthorizedRequestEvent.create(rejectReason, runtime);
				context.put("createdAt", Instant.now());
				context.put("data", unauthorized);
			}
		}
	}

	/**
	 * Completes every audit log event during On, so emitting succeeds even when no other handler
	 * marks the event completed.
	 */
	@On
	@HandlerOrder(Integer.MAX_VALUE - 1)
	private void autoComplete(EventContext context) {
		context.setCompleted();
	}

	private final CdsRuntime runtime;
}
