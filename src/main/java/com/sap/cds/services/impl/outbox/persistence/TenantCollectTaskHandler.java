package com.sap.cds.services.impl.outbox.persistence;

import java.util.Map;

import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.outbox.OutboxMessageEventContext;
import com.sap.cds.services.outbox.OutboxService;

/** Publishes the backup task of the shared outbox: the named outbox collects the messages the tenant still holds. */
@ServiceName(value = "*", type = OutboxService.class)
public class TenantCollectTaskHandler implements EventHandler {

	@On(event = PersistentOutbox.EVENT_TENANT_COLLECT_TASK)
	protected void collectTenant(OutboxMessageEventContext context) {
		// the outbound message is stored by the outbox first
		if (!Boolean.TRUE.equals(context.getIsInbound())) {
			return;
		}
		Map<String, Object> params = context.getMessage().getParams();
		String name = (String) params.get(PersistentOutbox.ATTR_TENANT_COLLECT_TASK_OUTBOX);
		PersistentOutbox outbox = context.getServiceCatalog().getService(PersistentOutbox.class, name);
		if (outbox != null) {
			outbox.schedule((String) params.get(PersistentOutbox.ATTR_TENANT_COLLECT_TASK_TENANT), 0, true);
		}
		context.setCompleted();
	}
}
