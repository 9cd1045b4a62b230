/*
 * Adds an explicit close, a closed-state check and an integer id to the request context.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.services.request.RequestContext;

public interface RequestContextSPI extends RequestContext, AutoCloseable {

	@Override
	void close();

	boolean isClosed();

	int getId();
}
