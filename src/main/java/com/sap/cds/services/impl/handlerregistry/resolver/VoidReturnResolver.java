package com.sap.cds.services.impl.handlerregistry.resolver;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;

/**
 * Resolves a void return of an event handler method for an
 * {@link com.sap.cds.services.EventContext}.
 *
 * <pre>
 * &#64;Before
 * public void doSomething(...) {
 *      //...
 * }
 * </pre>
 *
 * If the handler method does not return a value, this return resolver leaves the event context untouched.
 * @see com.sap.cds.services.EventContext
 */
@SuppressWarnings("java:S1186")
public class VoidReturnResolver implements ReturnResolver {
    /**
     * Stateless, so one shared instance serves every void handler.
     */
    private static final VoidReturnResolver instance = new VoidReturnResolver();

    /**
     * Creates an always {@code void} return Resolver if the given type is a void.
     *
     * @param clazz
     *            the type to check
     * @return an resolver or {@code null}
     */
    public static VoidReturnResolver createIfApplicable(Class<?> clazz) {
        // Void.TYPE is the primitive void class. A method declared to return the wrapper Void does
        // not match and gets no resolver here.
        if (clazz == Void.TYPE) {
            return instance;
        }

        return null;
    }

    private VoidReturnResolver() {}

    @Override
    public void resolve(Object returnValue, EventContext context) {
        // nothing to do
    }

    @Override
    public void verifyOrThrow(HandlerDescriptor descriptor) {
        // not relevant
    }
}
