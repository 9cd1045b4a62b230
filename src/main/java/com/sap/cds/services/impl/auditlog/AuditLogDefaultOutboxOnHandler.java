package com.sap.cds.services.impl.auditlog;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.sap.cds.CdsData;
import com.sap.cds.Struct;
import com.sap.cds.impl.parser.StructDataParser;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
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
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.auditlog.events.TenantOffboardedEvent;
import com.sap.cds.services.impl.auditlog.events.TenantOnboardedEvent;
import com.sap.cds.services.impl.auditlog.events.security.UnauthorizedRequestEvent;
import com.sap.cds.services.outbox.OutboxMessageEventContext;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/*
 * This handler hooks into the outbox event auditlog/AuditlogService$Default and converts
 * the outbox representation of the context to a real context.
 * This enables the default Auditlog processing to run after the event has been deserialized from the
 * transaction outbox
 */
@ServiceName(value = "*", type = OutboxService.class)
public class AuditLogDefaultOutboxOnHandler implements EventHandler {

	/**
	 * Outbox event name this handler listens on. createOutboxMessage builds the message body that
	 * is read back here.
	 */
	public static final String OUTBOX_AUDITLOG_TARGET = "auditlog/AuditlogService$Default";

	/**
	 * Shared by all threads, which relies on Jackson mappers being usable concurrently once
	 * configured.
	 */
	private final static JsonMapper mapper = new JsonMapper();

	// names for serialization
	private final static String USER       = "user";
	private final static String TENANT     = "tenant";
	private final static String LOGON_NAME = "logonName";
	private final static String IS_AUTHENTICATED     = "isAuthenticated";
	private final static String IS_SYSTEM_USER = "isSystemUser";
	private final static String EVENT      = "event";
	private final static String DATA       = "data";
	private final static String CREATED_AT = "createdAt";
	private final static String ACTION = "action";
	private final static String MODIFICATIONS = "modifications";

	private CdsModel auditlogModel;

	/**
	 * Loads the audit log model once per handler. The handler cannot be created if the resource is
	 * missing or unreadable.
	 */
	public AuditLogDefaultOutboxOnHandler() {
		String csnPath = "com/sap/cds/auditlog.csn";
		// load audit log type model from JAR which contains those classes
		try (InputStream is = AuditLogDefaultOutboxOnHandler.class.getClassLoader().getResourceAsStream(csnPath)) {
			if (is == null) {
				throw new ErrorStatusException(CdsErrorStatuses.NO_AUDITLOG_MODEL, csnPath);
			}
			this.auditlogModel = CdsModelReader.read(is);
		} catch (IOException e) {
			throw new ErrorStatusException(CdsErrorStatuses.AUDITLOG_NOT_READABLE, csnPath, e);
		}

	}


	// This handler processes the deserialized outbox message and converts it to a real context (as when directly emitted on AuditlogService)
	@On(event = AuditLogDefaultOutboxOnHandler.OUTBOX_AUDITLOG_TARGET)
	private void publishedByOutbox(OutboxMessageEventContext context) {
		// get the target service (may be null)
		Service auditlogService = context.getServiceCatalog().getService("AuditLogService$Default");
		// Without a registered AuditLogService$Default, the message is consumed and nothing is
		// emitted.
		if (auditlogService != null) {
			// After the deserialization of the message, the original data is converted to an auditlog context,
			// which is then emitted on the auditlog service with the user and tenant of the original request.
			EventContextAccessor contextAccessor = new EventContextAccessor(context, auditlogModel);
			// The accessor is built before the request context is opened, so a deserialization
			// failure throws before any user is switched. The emit then runs as the user and
			// tenant of the original request, not the outbox worker.
			context.getCdsRuntime().requestContext().modifyUser(u -> {
                u.setName(contextAccessor.getUser());
				u.setIsAuthenticated(contextAccessor.isAuthenticated());
				u.setIsSystemUser(contextAccessor.isSystemUser());
                u.setTenant(contextAccessor.getTenant());
                // Null when the writer skipped an empty logon name.
                u.setAdditionalAttribute(AuditLogDefaultOutboxOnHandler.LOGON_NAME, contextAccessor.getLogonName());
			}).run(req -> auditlogService.emit(contextAccessor.getContext()));
		}
	}

	/**
	 * Creates an outbox message for the given event context.
	 *
	 * @param context The event context to create the outbox message for
	 * @param runtime The runtime providing the current request context
	 * @return The JSON string of the outbox message
	 */
	static String createOutboxMessage(EventContext context, CdsRuntime runtime) {

		// User data is captured from the request that writes the message, not from the one that
		// later processes it.
		RequestContext requestContext = RequestContext.getCurrent(runtime);

		try {
			// A missing or non-CdsData value fails here or at toJson and is reported as
			// CONTEXT_SERIALIZATION_FAILED.
			CdsData data = (CdsData) context.get("data");
			Map<String, Object> map = new HashMap<>();
			map.put(AuditLogDefaultOutboxOnHandler.USER, requestContext.getUserInfo().getName());
			map.put(AuditLogDefaultOutboxOnHandler.TENANT, requestContext.getUserInfo().getTenant());
			map.put(AuditLogDefaultOutboxOnHandler.IS_AUTHENTICATED, requestContext.getUserInfo().isAuthenticated());
			map.put(AuditLogDefaultOutboxOnHandler.IS_SYSTEM_USER, requestContext.getUserInfo().isSystemUser());
			String logonName = (String) requestContext.getUserInfo().getAdditionalAttribute(AuditLogDefaultOutboxOnHandler.LOGON_NAME);
			// Empty logon names are omitted, so the reader gets null for them.
			if (!StringUtils.isEmpty(logonName)) {
				map.put(AuditLogDefaultOutboxOnHandler.LOGON_NAME, logonName);
			}
			// Plain audit log event name such as "dataModificationLog". The reader prefixes it to
			// find the model type.
			map.put(AuditLogDefaultOutboxOnHandler.EVENT, context.getEvent());
			// Stored as a JSON string inside the outer JSON object. The reader parses it a second
			// time using the event's model type.
			map.put(AuditLogDefaultOutboxOnHandler.DATA, data.toJson());

			return AuditLogDefaultOutboxOnHandler.mapper.writeValueAsString(map);
		} catch (Exception e) {
			throw new ErrorStatusException(CdsErrorStatuses.CONTEXT_SERIALIZATION_FAILED, context.getEvent(), e);
		}
	}

	/*
	 * Reads user, tenant and the audit log event context from the JSON of an outbox message.
	 * The event is needed to parse the data with the matching type of the audit log model.
	 */
	private static class EventContextAccessor {
		private String user;
		private String tenant;
		private String logonName;
		private boolean isAuthenticated;
		private boolean isSystemUser;
		private EventContext context;

		private EventContextAccessor(OutboxMessageEventContext outboxContext, CdsModel auditlogModel) {
			try {
				Map<String, Object> contextData = AuditLogDefaultOutboxOnHandler.mapper.readValue(outboxContext.getMessage(), new TypeReference<Map<String, Object>>() {});
				this.user = (String)contextData.get(AuditLogDefaultOutboxOnHandler.USER);
				this.tenant = (String)contextData.get(AuditLogDefaultOutboxOnHandler.TENANT);
				this.logonName = (String)contextData.get(AuditLogDefaultOutboxOnHandler.LOGON_NAME);
				// Missing or non-boolean values read as false.
				this.isAuthenticated = Boolean.TRUE.equals(contextData.get(AuditLogDefaultOutboxOnHandler.IS_AUTHENTICATED));
				this.isSystemUser = Boolean.TRUE.equals(contextData.get(AuditLogDefaultOutboxOnHandler.IS_SYSTEM_USER));
				// the event is never the outbox event name, but the de-messagified event name
				String event = (String)contextData.get(AuditLogDefaultOutboxOnHandler.EVENT);
				this.context = EventContext.create(event, null);
				// data, event is needed for conversion from json string to map
				@SuppressWarnings("unchecked")
				CdsStructuredType type = auditlogModel.getEvent("com.sap.cds.services.auditlog." + event);
				// Type name is the prefix plus the event, e.g.
				// "com.sap.cds.services.auditlog.dataModificationLog".
				StructDataParser parser = StructDataParser.create(type);
				Map<String, Object> data = parser.parseObject((String)contextData.get(AuditLogDefaultOutboxOnHandler.DATA));
				// Must run before setData so that the typed accessors see Action values instead of
				// the serialized strings.
				adaptActionType(data, event);
				setData(this.context, event, data);
				// keep the timestamp of the outbox message
				this.context.put(AuditLogDefaultOutboxOnHandler.CREATED_AT, outboxContext.getTimestamp());
				// marks the context as coming from the outbox
				this.context.put("IS_OUTBOXED", true);
			} catch (Exception e) {
				// Any failure, including an unknown action name, is reported against the outbox
				// event.
				throw new ErrorStatusException(CdsErrorStatuses.CONTEXT_DESERIALIZATION_FAILED, outboxContext.getEvent(), e);
			}

		}

		private void setData(EventContext context, String event, Map<String, Object> data) {
			// The four standard logs go through their typed context setters. The remaining events
			// are stored under "data" directly. Any other event leaves the context without data.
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
				context.put("data", log);
			} else if (event.equals("tenantOffboarded")) {
				TenantOffboardedEvent log = Struct.access(data).as(TenantOffboardedEvent.class);
				context.put("data", log);
			} else if (event.equals("unauthorizedRequest")) {
				UnauthorizedRequestEvent log = Struct.access(data).as(UnauthorizedRequestEvent.class);
				context.put("data", log);
			}
		}

		/**
		 * Converts the serialized action values back to {@link Action} enum values.
		 */
		@SuppressWarnings("unchecked")
		private void adaptActionType(Map<String, Object> data, String event) {
			if (event.equals("dataModificationLog")) {
				// A log without modifications is left unchanged.
				Collection<Map<String, Object>> modifications = (Collection<Map<String, Object>>)data.get(AuditLogDefaultOutboxOnHandler.MODIFICATIONS);
				if (modifications != null) {
					modifications.forEach(modification -> {
						Object action = modification.get(AuditLogDefaultOutboxOnHandler.ACTION);
						// enum in "DataModificationLogContext"; a modification may have no action
						if (action != null) {
							// valueOf is case-sensitive and throws for unknown names. toString
							// accepts both strings and enum values.
							modification.put(AuditLogDefaultOutboxOnHandler.ACTION, Action.valueOf(action.toString()));
						}
					});
				}
			} else if (event.equals("configChangeLog")) {
				Object action = data.get(AuditLogDefaultOutboxOnHandler.ACTION);
				// enum in "ConfigChangeLogContext"
				if (action != null) {
					// Same conversion as for modifications, applied to the single top-level
					// action.
					data.put(AuditLogDefaultOutboxOnHandler.ACTION, Action.valueOf(action.toString()));
				}
			}
		}

		public String getUser() {
			return this.user;
		}

		public String getTenant() {
			return this.tenant;
		}

		public String getLogonName() {
			return this.logonName;
		}

		public boolean isAuthenticated() {
			return this.isAuthenticated;
		}

		public boolean isSystemUser() {
			return this.isSystemUser;
		}

		public EventContext getContext() {
			return this.context;
		}
	}



}
