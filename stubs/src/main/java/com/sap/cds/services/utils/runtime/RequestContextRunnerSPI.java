// Stand-in for the API this library is written against: the request context runner with its trace context.
package com.sap.cds.services.utils.runtime;

import com.sap.cds.services.runtime.RequestContextRunner;

import io.opentelemetry.context.Context;

public interface RequestContextRunnerSPI extends RequestContextRunner {

	RequestContextRunner traceContext(Context context);
}
