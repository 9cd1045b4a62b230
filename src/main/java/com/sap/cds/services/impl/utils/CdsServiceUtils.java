/*
 * Static helpers for the service runtime. They look up the default persistence service, and unwrap
 * delegators and proxies down to the underlying ServiceSPI or EventContextSPI. They also determine
 * the interface a service proxy stands for and read entries or the result from an event context's
 * "cqn" and "result" values. The accessors reject a value of the wrong type with UNEXPECTED_EVENT.
 */
package com.sap.cds.services.impl.utils;

import com.sap.cds.Result;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.impl.EventContextDelegator;
import com.sap.cds.services.impl.EventContextSPI;
import com.sap.cds.services.impl.ServiceSPI;
import com.sap.cds.services.impl.cds.TypedCqnServiceInvocationHandler;
import com.sap.cds.services.impl.outbox.OutboxedServiceInvocationHandler;
import com.sap.cds.services.outbox.Schedulable;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.SessionContextUtils;
import com.sap.cds.util.PathExpressionResolver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CdsServiceUtils {

	/**
	 * Returns the default <code>PersistenceService</code>
	 *
	 * @param context
	 *            the <code>EventContext</code>
	 * @return the default <code>PersistenceService</code>
	 */
	public static PersistenceService getDefaultPersistenceService(EventContext context) {
		// Looks the service up under the fixed name "PersistenceService$Default".
		return context.getServiceCatalog().getService(PersistenceService.class, "PersistenceService$Default");
	}

	public static ServiceSPI getServiceSPI(Service service) {
		// Unwraps recursively through delegators and through proxies with typed-CQN or outbox
		// handlers, to any depth; returns null for anything else, including a null service.
		if(service instanceof ServiceSPI) {
			return (ServiceSPI) service;
		}
		if(service instanceof ServiceDelegator) {
			return getServiceSPI(((ServiceDelegator) service).getDelegatedService());
		}
		if (service != null && Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof TypedCqnServiceInvocationHandler) {
			InvocationHandler proxyHandler = Proxy.getInvocationHandler(service);
			return getServiceSPI(((TypedCqnServiceInvocationHandler)proxyHandler).getDelegatedService());
		}
        if (service != null && Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof OutboxedServiceInvocationHandler) {
            InvocationHandler outboxHandler = Proxy.getInvocationHandler(service);
            return getServiceSPI(((OutboxedServiceInvocationHandler)outboxHandler).getDelegatedService());
        }
		return null;
	}

	public static Class<?> getServiceType(Service service) {
		Class<?> clazz = service.getClass();
		// For a proxy, Schedulable is ignored and the single remaining interface is returned; a
		// proxy implementing X and Schedulable yields X, while one with two other interfaces
		// yields the proxy class.
		if(Proxy.isProxyClass(clazz)) {
			Set<Class<?>> interfaces = new HashSet<>(Set.of(clazz.getInterfaces()));
			interfaces.remove(Schedulable.class);
			if(interfaces.size() == 1) {
				return interfaces.iterator().next();
			}
		}
		return clazz;
	}

	public static List<Map<String, Object>> getEntities(EventContext context) {
	    // Entries are returned as written in the statement, without path resolution; a missing
	    // "cqn" value throws UNEXPECTED_EVENT.
	    Object cqn = context.get("cqn");
	    if(cqn instanceof CqnXsert) {
	        return ((CqnXsert) cqn).entries();
	    }
	    if(cqn instanceof CqnUpdate) {
            return ((CqnUpdate) cqn).entries();
        }
	    throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_EVENT, context.getEvent());
	}

	public static List<Map<String, Object>> getEntitiesResolved(EventContext context) {
		try {
		    Object cqn = context.get("cqn");
		    if(cqn instanceof CqnXsert) {
                // Path expressions are resolved against the context's model and session before the
                // entries are read.
                return new PathExpressionResolver(context.getModel(), SessionContextUtils.toSessionContext(context)).resolveXsert((CqnXsert) cqn).entries();
            }
		    if(cqn instanceof CqnUpdate) {
		       return new PathExpressionResolver(context.getModel(), SessionContextUtils.toSessionContext(context)).resolveUpdate((CqnUpdate) cqn).entries();
            }
		    throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_EVENT, context.getEvent());
		} catch (CdsDataException e) {
			// A CdsDataException raised during resolution is rethrown as INVALID_CQN, keeping its
			// message and cause.
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CQN, e.getMessage(), e);
		}
    }

	public static Result getResult(EventContext context) {
	    // Only a Result stored under "result" is accepted; a missing or differently typed value
	    // throws UNEXPECTED_EVENT.
	    if(context.get("result") instanceof Result){
            return (Result) context.get("result");
        }
        throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_EVENT, context.getEvent());
	}

	public static EventContextSPI getEventContextSPI(EventContext eventContext) {
		// Unwraps event-context delegators recursively in the same way; returns null when no
		// EventContextSPI is reached.
		if(eventContext instanceof EventContextSPI) {
			return (EventContextSPI) eventContext;
		}
		if(eventContext instanceof EventContextDelegator) {
			return getEventContextSPI(((EventContextDelegator) eventContext).getDelegatedEventContext());
		}
		return null;
	}

}
