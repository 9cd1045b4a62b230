package com.sap.cds.services.impl.handlerregistry.resolver;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.impl.handlerregistry.AnnotationDescriptor;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Resolves an {@link EventContext} as argument.
 * <pre>
 * public class MyHandler implements EventHandler {
 *
 *     &#64;On(event = "CREATE")
 *     public void doSomething(CdsCreateEventContext cx) {
 *         cx.getCqn();
 *         cx.getService();
 *         // ...
 *     }
 * }
 * </pre>
 * This resolver returns the actual {@code EventContext} if the type of the {@code EventContext}
 * implementation is present. If the argument does not match an event it will also throw an exception
 * during registration time.
 */
public class EventContextArgumentResolver implements ArgumentResolver {
    /**
     * Keyed by parameter class. The constructor registers each new instance, so later lookups for
     * the same class return that instance.
     */
    private static final HashMap<Type, EventContextArgumentResolver> cache = new HashMap<>();

    private final Class<? extends EventContext> eventContextType;

    /**
     * Creates an EventContext resolver if a cds EventContext implementation is active.
     *
     * @param type
     *            the type to check
     * @return the resolver or {@code null} if the type is not an {@code EventContext}.
     */
    public static EventContextArgumentResolver createIfApplicable(Class<?> type) {
        EventContextArgumentResolver cached;
        // A cache hit skips the assignability check. Only EventContext subtypes ever reach the
        // constructor, so only they are stored.
        if ((cached = cache.get(type)) != null) {
            return cached;
        }

        if (EventContext.class.isAssignableFrom(type)) {
            return new EventContextArgumentResolver(type);
        }

        return null;
    }

    private EventContextArgumentResolver(Class<?> type) {
        eventContextType = (Class<EventContext>) type; // fake the type bounds
        cache.put(type, this);
    }

    @Override
    public Object resolve(EventContext context) {
        // Views the generic context as the concrete type the handler declared, e.g.
        // CdsCreateEventContext.
        return context.as(eventContextType);
    }

    @Override
    public void verifyOrThrow(HandlerDescriptor descriptor) {
        EventName eventName = eventContextType.getAnnotation(EventName.class);
        if (eventName == null || StringUtils.isEmpty(eventName.value())) {
            throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_ARGUMENT_MISSING_ANNOTATION,
                descriptor.getMethodName(), eventContextType.getName());
        }

        // A context type annotated with "*" fits any event, so the handler's annotated events are
        // not compared.
        if (eventName.value().equals("*")) {
            return;
        }

        // Annotations without events add no constraint. Each one that lists events must name
        // exactly one, equal to the context type's event. E.g. {"CREATE"} against
        // @EventName("CREATE") passes, but {"CREATE", "UPDATE"} fails even though one of them
        // matches.
        for (AnnotationDescriptor ad : descriptor.getAnnotations()) {
            String[] events = ad.getEvents();
            if (StringUtils.notEmpty(events) == null) {
                continue;
            }

            if (events.length != 1) {
                throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_ARGUMENT_MULTIPLE_EVENTS,
                    descriptor.getMethodName(), eventContextType.getName());
            }

            if (!events[0].equals(eventName.value())) {
                throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_ARGUMENT_MISMATCH,
                    descriptor.getMethodName(), eventContextType.getName(), events[0]);
            }
        }
    }

    @Override
    public String[] indicateEvents() {
        // Reports the single event named by the context type's @EventName, which may be "*".
        return new String[]{eventContextType.getAnnotation(EventName.class).value()};
    }
}
