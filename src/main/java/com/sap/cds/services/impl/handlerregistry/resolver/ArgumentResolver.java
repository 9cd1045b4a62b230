package com.sap.cds.services.impl.handlerregistry.resolver;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;

/**
 * Resolves an argument for a method invocation of a service event handler
 */
public interface ArgumentResolver {
    /**
     * Returns the actual argument which is used as argument.
     *
     * @param context
     *            the actual current cds eventContext
     *
     * @return the argument of the current context.
     */
    Object resolve(EventContext context);

    /**
     * Verifies if the argument is related to the given handler descriptor
     *
     * @param descriptor
     *            the handler descriptor to verify
     *
     * @throws com.sap.cds.services.utils.ErrorStatusException
     *             if the verification failed
     */
    void verifyOrThrow(HandlerDescriptor descriptor);

    /**
     * Indicates which event names used within the operator.
     *
     * @return the array with event names, never {@code null}
     */
    default String[] indicateEvents() {
        // Resolvers that name no events return an empty array, never null, so callers can iterate
        // without a check.
        return new String[0];
    }

    /**
     * Indicates which entity names used within the operator.
     *
     * @return the array with entity names, never {@code null}
     */
    default String[] indicateEntities() {
        // Same contract for entities: an empty array means the argument implies no entity.
        return new String[0];
    }
}
