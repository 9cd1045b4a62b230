// Stand-in for the API this library is written against: turns event contexts into outbox messages.
package com.sap.cds.services.utils.outbox;

import java.util.HashMap;
import java.util.Map;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.outbox.OutboxMessage;
import com.sap.cds.services.outbox.OutboxMessageEventContext;
import com.sap.cds.services.outbox.Schedule;
import com.sap.cds.services.outbox.StoredRequestContext;
import com.sap.cds.services.request.RequestContext;

public class OutboxUtils {

	private OutboxUtils() {
	}

	public static OutboxMessage toOutboxMessage(EventContext context) {
		OutboxMessage message = OutboxMessage.create();
		message.setEvent(context.getEvent());
		message.setEntity(context.getTarget() == null ? null : context.getTarget().getQualifiedName());
		Map<String, Object> params = new HashMap<>();
		context.keySet().forEach(k -> params.put(k, context.get(k)));
		message.setParams(params);
		return message;
	}

	/** Keeps tenant and user of the request with the message, adding to a stored context that is already there. */
	public static void storeRequestContext(RequestContext requestContext, OutboxMessage message, Schedule schedule) {
		StoredRequestContext stored = message.getStoredRequestContext();
		if (stored == null) {
			stored = StoredRequestContext.create();
			message.setStoredRequestContext(stored);
		}
		stored.setTenant(requestContext.getUserInfo().getTenant());
		stored.setUser(requestContext.getUserInfo().getName());
	}

	/** The event context of the stored call: its event and entity with its parameters. */
	public static EventContext toEventContext(OutboxMessageEventContext context) {
		OutboxMessage message = context.getMessage();
		EventContext eventContext = EventContext.create(message.getEvent(), message.getEntity());
		if (message.getParams() != null) {
			message.getParams().forEach(eventContext::put);
		}
		return eventContext;
	}
}
