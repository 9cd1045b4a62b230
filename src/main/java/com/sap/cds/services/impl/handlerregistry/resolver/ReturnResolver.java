package com.sap.cds.services.impl.handlerregistry.resolver;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;

/**
 * Resolves a return from an event handler method
 */
public interface ReturnResolver {
    /**
     * Resolves the returned value which is used for the actual cds EventContext
     *
     * @param returnValue
     *            the value which is returned by the handler function
     * @param context
     *            the current cds EventContext
     */
    void resolve(Object returnValue, EventContext context);

    /**
     * Verifies if the return is related to the given handler descriptor
     *
     * @param descriptor
     *            the handler descriptor to verify
     *
     * @throws com.sap.cds.services.utils.ErrorStatusException
     *             if the verification failed
     */
    void verifyOrThrow(HandlerDescriptor descriptor);
}
