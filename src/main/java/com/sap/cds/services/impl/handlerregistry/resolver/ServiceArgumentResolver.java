package com.sap.cds.services.impl.handlerregistry.resolver;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;

/**
 * Resolves a {@link Service} argument to the service the event is processed on.
 * <pre>
 * &#64;On(event = "READ")
 * public void doSomething(CqnService service) {
 *     // ...
 * }
 * </pre>
 * A service that is no instance of the parameter type resolves to {@code null}.
 */
public class ServiceArgumentResolver implements ArgumentResolver {

	private final Class<?> serviceType;

	/**
	 * @param type the parameter type
	 * @return the resolver or {@code null} if the type is no {@link Service}
	 */
	public static ServiceArgumentResolver createIfApplicable(Class<?> type) {
		return Service.class.isAssignableFrom(type) ? new ServiceArgumentResolver(type) : null;
	}

	private ServiceArgumentResolver(Class<?> type) {
		this.serviceType = type;
	}

	@Override
	public Object resolve(EventContext context) {
		Service service = context.getService();
		return serviceType.isInstance(service) ? service : null;
	}

	@Override
	public void verifyOrThrow(HandlerDescriptor descriptor) {
		// the service is only known when the event is processed
	}

}
