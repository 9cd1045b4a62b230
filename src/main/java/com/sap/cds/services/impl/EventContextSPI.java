package com.sap.cds.services.impl;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;

/**
 * Internal SPI interface
 *
 */
public interface EventContextSPI extends EventContext {

	/**
	 * Associates an event context with a service.
	 * 
	 * @param service the parent service
	 */
	void setService(Service service);

	/**
	 * Sets the next runnable in event handler call stack.
	 * 
	 * @param onChain next runnable in call stack
	 */
	void setOnChain(Runnable onChain);

}
