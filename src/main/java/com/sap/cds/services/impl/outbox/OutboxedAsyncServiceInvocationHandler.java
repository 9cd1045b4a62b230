/*
 * Invocation handler for an async interface of an outboxed service. Each invoked method is
 * translated to its service method through the supplied mapping, and a method without a mapping
 * entry is used as it is. The ordinary outboxed handling then runs the call.
 */
package com.sap.cds.services.impl.outbox;

import com.sap.cds.services.Service;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.outbox.Schedulable;
import com.sap.cds.services.outbox.Schedule;
import com.sap.cds.services.runtime.CdsRuntime;

import java.lang.reflect.Method;
import java.util.Map;

public class OutboxedAsyncServiceInvocationHandler<S extends Service> extends OutboxedServiceInvocationHandler<S> {

	private final Map<Method, Method> methodMapping;

    public OutboxedAsyncServiceInvocationHandler(OutboxService outboxService, Schedule schedule,
            S service, Schedulable<Service> schedulable, Map<Method, Method> methodMapping, CdsRuntime runtime) {
        super(outboxService, schedule, service, schedulable, runtime);
        this.methodMapping = methodMapping;
    }

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// getOrDefault keeps unmapped methods callable instead of failing on a missing entry.
		Method serviceMethod = methodMapping.getOrDefault(method, method);
		return super.invoke(proxy, serviceMethod, args);
	}
}
