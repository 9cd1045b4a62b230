package com.sap.cds.services.impl.cds;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.NotNullValidator;

/**
 * Rejects entity data of application services without a value for a not null element, and (when
 * parameter validation is enabled) operations called without a value for a not null parameter.
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class NotNullHandler implements EventHandler {

	@Before
	@HandlerOrder(11100)
	public void runCheck(EventContext context) {
		NotNullValidator.runNotNullCheck(context, false);
	}
}
