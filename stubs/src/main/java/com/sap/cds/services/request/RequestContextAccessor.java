// Stand-in for the API this library is written against: access to the request context of the current thread.
package com.sap.cds.services.request;

import com.sap.cds.services.runtime.CdsRuntime;

public interface RequestContextAccessor {

	boolean isActive();

	RequestContext getCurrent(CdsRuntime runtime);
}
