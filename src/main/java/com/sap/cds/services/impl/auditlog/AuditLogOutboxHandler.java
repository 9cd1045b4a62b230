/*
 * Bridges the default audit log service and the outbox. When a message is written,
 * prepareOutboxMessage stores the current user's attributes in the message's stored request
 * context. For events defined in the audit log model it also reduces the parameters to a single
 * JSON string. When the message is processed, publishedByOutbox rebuilds the user from those
 * stored values and converts the JSON back into typed data with the same model. It then emits the
 * event to the unboxed audit log service. Both sides depend on the model loaded from the classpath
 * in the constructor and on the shared key constants.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.CdsData;
import com.sap.cds.CdsJsonConverter;
import com.sap.cds.Struct;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.auditlog.Action;
import com.sap.cds.services.auditlog.ConfigChangeLog;
import com.sap.cds.services.auditlog.ConfigChangeLogContext;
import com.sap.cds.services.auditlog.DataAccessLog;
import com.sap.cds.services.auditlog.DataAccessLogContext;
import com.sap.cds.services.auditlog.DataModificationLog;
import com.sap.cds.services.auditlog.DataModificationLogContext;
import com.sap.cds.services.auditlog.SecurityLog;
import com.sap.cds.services.auditlog.SecurityLogContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.auditlog.events.TenantOffboardedEvent;
import com.sap.cds.services.impl.auditlog.events.TenantOnboardedEvent;
import com.sap.cds.services.impl.auditlog.events.security.UnauthorizedRequestEvent;
import com.sap.cds.services.outbox.OutboxMessage;
import com.sap.cds.services.outbox.OutboxMessageEventContext;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.outbox.StoredRequestContext;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.RequestContextRunner;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.outbox.OutboxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Registered for every outbox service; the event-specific annotations below limit it to messages
 * for "AuditLogService$Default".
 */
@ServiceName(value = "*", type = OutboxService.class)
public class AuditLogOutboxHandler implements EventHandler {
	/**
	 * Keys shared by the writing side (prepareOutboxMessage) and the reading side
	 * (RequestContextAccessor and EventContextAccessor); changing one breaks messages already
	 * stored with the other.
	 */
	private static final String USER = "user";
	private static final String TENANT = "tenant";
	private static final String LOGON_NAME = "logonName";
	private static final String IS_AUTHENTICATED = "isAuthenticated";
	private static final String IS_SYSTEM_USER = "isSystemUser";
	private static final String DATA = "data";
	private static final String CREATED_AT = "createdAt";
	private static final String ACTION = "action";
	private static final String MODIFICATIONS = "modifications";
	/**
	 * Built without a model; each call passes the event type from auditlogModel explicitly.
	 */
	private static final CdsJsonConverter cdsJsonConverter = CdsJsonConverter.builder(null).build();

	private final CdsModel auditlogModel;

	/**
	 * Construction fails with an ErrorStatusException if the model resource is missing or cannot
	 * be read, so a handler instance always has a model.
	 */
	public AuditLogOutboxHandler() {
		String csnPath = "com/sap/cds/auditlog.csn";
		try (InputStream is = AuditLogOutboxHandler.class.getClassLoader().getResourceAsStream(csnPath);) {
			if (is == null) {
				throw new ErrorStatusException(CdsErrorStatuses.NO_AUDITLOG_MODEL, csnPath);
			}
			auditlogModel = CdsModelReader.read(is);
		} catch (IOException e) {
			throw new ErrorStatusException(CdsErrorStatuses.AUDITLOG_NOT_READABLE, csnPath, e);
		}
	}

	@On(event = "AuditLogService$Default")
	void publishedByOutbox(OutboxMessageEventContext context) {
		// The unboxed service is used so the rebuilt event goes to the audit log handlers rather
		// than back into an outbox.
		Service auditlogService = OutboxService.unboxed(context.getServiceCatalog().getService("AuditLogService$Default"));
		RequestContextRunner runner = context.getCdsRuntime().requestContext();
		// The user is restored from the values captured when the message was written, so the audit
		// entry names the original user and not the outbox processor.
		runner.modifyUser(u -> {
			StoredRequestContext storedRequestContext = context.getMessage().getStoredRequestContext();
			RequestContextAccessor requestContextAccessor;
			if (storedRequestContext != null) {
				requestContextAccessor = new RequestContextAccessor(storedRequestContext, context.getEvent());
			} else {
				// compatible Outbox msg without StoredRequestContext
				requestContextAccessor = new RequestContextAccessor(context.getMessage(), context.getEvent());
				u.setTenant(requestContextAccessor.tenant);
			}
			u.setName(requestContextAccessor.user);
			u.setIsAuthenticated(requestContextAccessor.isAuthenticated);
			u.setIsSystemUser(requestContextAccessor.isSystemUser);
			u.setAdditionalAttribute(LOGON_NAME, requestContextAccessor.logonName);
		}).run(req -> {
			// Deserialization runs inside the restored request context, so emit and its handlers
			// see the original user.
			EventContextAccessor contextAccessor = new EventContextAccessor(context, auditlogModel);
			auditlogService.emit(contextAccessor.context);
		});
		// Reached only if emit returns normally; an exception leaves the outbox event uncompleted.
		context.setCompleted();
	}

	@Before(event = "AuditLogService$Default")
	void prepareOutboxMessage(OutboxMessageEventContext context) {
		// Only outgoing messages are prepared; inbound ones already carry the serialized form
		// written here.
		if (Boolean.TRUE.equals(context.getIsInbound()))
			return;
		OutboxMessage message = context.getMessage();
		try {
			RequestContext requestContext = RequestContext.getCurrent(context.getCdsRuntime());
			StoredRequestContext storedRequestContext = context.getMessage().getStoredRequestContext();
			if (storedRequestContext == null) {
				storedRequestContext = StoredRequestContext.create();
				message.setStoredRequestContext(storedRequestContext);
			}
			storedRequestContext.put(USER, requestContext.getUserInfo().getName());
			storedRequestContext.put(IS_AUTHENTICATED, requestContext.getUserInfo().isAuthenticated());
			storedRequestContext.put(IS_SYSTEM_USER, requestContext.getUserInfo().isSystemUser());
			// The logon name is stored only when non-empty, so RequestContextAccessor reads null
			// when it is absent.
			String logonName = (String) requestContext.getUserInfo().getAdditionalAttribute(LOGON_NAME);
			if (!StringUtils.isEmpty(logonName)) {
				storedRequestContext.put(LOGON_NAME, logonName);
			}

			// Event names are qualified with the model namespace, e.g. "dataAccessLog" is looked
			// up as "com.sap.cds.services.auditlog.dataAccessLog"; events not in the model keep
			// their parameters untouched.
			Optional<CdsEvent> type = auditlogModel.findEvent("com.sap.cds.services.auditlog." + message.getEvent());
			if (type.isPresent()) {
				CdsData data = (CdsData) message.getParams().get(DATA);
				// All other parameters are dropped, so after this step the message parameters hold
				// only DATA as a JSON string.
				message.getParams().clear();
				// store data as JSON string
				message.getParams().put(DATA, data.toJson());
			}
		} catch (Exception e) {
			// Any failure during capture or serialization, such as a missing DATA entry, is
			// reported as a serialization error for this event.
			throw new ErrorStatusException(CdsErrorStatuses.CONTEXT_SERIALIZATION_FAILED, context.getEvent(), e);
		}
	}

	/**
	 * Snapshot of the user fields read from a map, either the stored request context or, for older
	 * messages, the message itself.
	 */
	private static class RequestContextAccessor {
		private final String user;
		private final String tenant;
		private final String logonName;
		private final boolean isAuthenticated;
		private final boolean isSystemUser;

		public RequestContextAccessor(Map<String, Object> map, String outboxEvent) {
			try {
				this.user = (String) map.get(USER);
				this.tenant = (String) map.get(TENANT);
				this.logonName = (String) map.get(LOGON_NAME);
				// Missing or non-Boolean values count as false; a non-String under a string key
				// raises a ClassCastException, which is rethrown as a deserialization error.
				this.isAuthenticated = Boolean.TRUE.equals(map.get(IS_AUTHENTICATED));
				this.isSystemUser = Boolean.TRUE.equals(map.get(IS_SYSTEM_USER));

			} catch (Exception e) {
				throw new ErrorStatusException(CdsErrorStatuses.CONTEXT_DESERIALIZATION_FAILED, outboxEvent, e);
			}
		}
	}

	/**
	 * Rebuilds the event context from an outbox message and, for model events, replaces the JSON
	 * string with typed data.
	 */
	private static class EventContextAccessor {
		private final EventContext context;

		private EventContextAccessor(OutboxMessageEventContext outboxContext, CdsModel auditlogModel) {
			try {
				context = OutboxUtils.toEventContext(outboxContext);

				Optional<CdsEvent> type = auditlogModel.findEvent("com.sap.cds.services.auditlog." + context.getEvent());
				if (type.isPresent()) {
					OutboxMessage message = outboxContext.getMessage();
					// Messages without a parameter map keep DATA at the message's top level;
					// otherwise it is read from the converted context.
					String dataJson = message.getParams() == null ? (String) message.get(DATA) : (String) context.get(DATA);
					CdsData data = cdsJsonConverter.fromJsonObject(dataJson, type.get());
					// JSON yields action values as strings, so they are turned into Action enum
					// values before the typed view is built.
					adaptActionType(data, context.getEvent());
					setData(context, context.getEvent(), data);
					// createdAt is set from the outbox context's timestamp rather than the time of
					// processing.
					context.put(CREATED_AT, outboxContext.getTimestamp());
				}
			} catch (Exception e) {
				throw new ErrorStatusException(CdsErrorStatuses.CONTEXT_DESERIALIZATION_FAILED, outboxContext.getEvent(), e);
			}
		}

		/**
		 * Picks the typed setter by event name; the four standard log events go through their
		 * typed contexts, and the tenant and unauthorized-request events are stored under DATA;
		 * other names leave the context as toEventContext produced it.
		 */
		private void setData(EventContext context, String event, Map<String, Object> data) {
			if (event.equals("dataModificationLog")) {
				DataModificationLog log = Struct.access(data).as(DataModificationLog.class);
				context.as(DataModificationLogContext.class).setData(log);
			} else if (event.equals("configChangeLog")) {
				ConfigChangeLog log = Struct.access(data).as(ConfigChangeLog.class);
				context.as(ConfigChangeLogContext.class).setData(log);
			} else if (event.equals("securityLog")) {
				SecurityLog log = Struct.access(data).as(SecurityLog.class);
				context.as(SecurityLogContext.class).setData(log);
			} else if (event.equals("dataAccessLog")) {
				DataAccessLog log = Struct.access(data).as(DataAccessLog.class);
				context.as(DataAccessLogContext.class).setData(log);
			} else if (event.equals("tenantOnboarded")) {
				TenantOnboardedEvent log = Struct.access(data).as(TenantOnboardedEvent.class);
				context.put(DATA, log);
			} else if (event.equals("tenantOffboarded")) {
				TenantOffboardedEvent log = Struct.access(data).as(TenantOffboardedEvent.class);
				context.put(DATA, log);
			} else if (event.equals("unauthorizedRequest")) {
				UnauthorizedRequestEvent log = Struct.access(data).as(UnauthorizedRequestEvent.class);
				context.put(DATA, log);
			}
		}

		/**
		 * Action.valueOf throws for a string that names no enum constant; the constructor turns
		 * that into a deserialization error.
		 */
		private void adaptActionType(Map<String, Object> data, String event) {
			// converts the action values to the enum type "Action"
			if (event.equals("dataModificationLog")) {
				// For data modifications each entry in the modifications collection has its own
				// action; for config changes the action sits at the top level of data.
				Collection<Map<String, Object>> modifications = (Collection<Map<String, Object>>) data.get(MODIFICATIONS);
				if (modifications != null) {
					modifications.forEach(modification -> {
						Object action = modification.get(ACTION);
						if (action != null) {
							modification.put(ACTION, Action.valueOf(action.toString()));
						}
					});
				}
			} else if (event.equals("configChangeLog")) {
				Object action = data.get(ACTION);
				if (action != null) {
					data.put(ACTION, Action.valueOf(action.toString()));
				}
			}
		}
	}
}
