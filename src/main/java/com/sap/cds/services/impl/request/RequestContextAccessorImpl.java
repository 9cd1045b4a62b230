/*
 * Implements the accessor by delegating both lookups to static methods of RequestContextImpl, so
 * it holds no state of its own.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.RequestContextAccessor;
import com.sap.cds.services.runtime.CdsRuntime;

public class RequestContextAccessorImpl implements RequestContextAccessor {

	@Override
	public boolean isActive() {
		// True only when RequestContextImpl reports a non-null current context.
		return RequestContextImpl.getCurrentInternal() != null;
	}

	@Override
	public RequestContext getCurrent(CdsRuntime runtime) {
		return RequestContextImpl.getCurrentOrDefault(runtime);
	}

}
