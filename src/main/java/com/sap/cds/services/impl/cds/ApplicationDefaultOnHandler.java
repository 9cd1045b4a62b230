package com.sap.cds.services.impl.cds;

import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsServiceUtils;

/**
 * The default ON handler of the CRUD events of application services: runs the event's statement,
 * with its named values or value sets, on "PersistenceService$Default" and sets the result. Order
 * 11000, so ON handlers of the application (default order) run first.
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class ApplicationDefaultOnHandler implements EventHandler {

	@On
	@HandlerOrder(11000)
	void read(CdsReadEventContext context) {
		context.setResult(CdsServiceUtils.getDefaultPersistenceService(context).run(context.getCqn(), context.getCqnNamedValues()));
	}

	@On
	@HandlerOrder(11000)
	void create(CdsCreateEventContext context) {
		context.setResult(CdsServiceUtils.getDefaultPersistenceService(context).run(context.getCqn()));
	}

	@On
	@HandlerOrder(11000)
	void update(CdsUpdateEventContext context) {
		context.setResult(CdsServiceUtils.getDefaultPersistenceService(context).run(context.getCqn(), context.getCqnValueSets()));
	}

	@On
	@HandlerOrder(11000)
	void upsert(CdsUpsertEventContext context) {
		context.setResult(CdsServiceUtils.getDefaultPersistenceService(context).run(context.getCqn()));
	}

	@On
	@HandlerOrder(11000)
	void delete(CdsDeleteEventContext context) {
		context.setResult(CdsServiceUtils.getDefaultPersistenceService(context).run(context.getCqn(), context.getCqnValueSets()));
	}

}
