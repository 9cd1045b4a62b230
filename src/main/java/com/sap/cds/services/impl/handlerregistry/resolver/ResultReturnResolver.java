/*
 * Checks at registration whether a handler's declared return type is a Map with String keys or an
 * Iterable of such maps, either written out directly or inherited through a superclass or
 * interface. After the handler runs, resolve turns its return value into an iterable of maps and
 * stores it as the result of the event context. Resolvers are cached per generic type by the
 * private constructor, so a repeated type gets the same instance back. verifyOrThrow rejects a
 * handler registered for any event outside the allowed set, which lists the same fourteen events
 * that resolve switches on.
 */
package com.sap.cds.services.impl.handlerregistry.resolver;

import com.google.common.collect.Sets;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.draft.ActiveReadEventContext;
import com.sap.cds.services.draft.DraftCancelEventContext;
import com.sap.cds.services.draft.DraftCreateEventContext;
import com.sap.cds.services.draft.DraftEditEventContext;
import com.sap.cds.services.draft.DraftNewEventContext;
import com.sap.cds.services.draft.DraftPatchEventContext;
import com.sap.cds.services.draft.DraftPrepareEventContext;
import com.sap.cds.services.draft.DraftReadEventContext;
import com.sap.cds.services.draft.DraftSaveEventContext;
import com.sap.cds.services.impl.handlerregistry.AnnotationDescriptor;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;
import com.sap.cds.services.impl.utils.ReflectionUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.ListUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a {@link Map} or an {@link Iterable} of maps returned by an event handler method for an
 * {@link com.sap.cds.services.EventContext}.
 *
 * <pre>
 * &#64;On(event = CqnService.EVENT_READ)
 * public PojoReturnType doSomething(...) {
 *     return pojoReturn;
 * }
 * </pre>
 *
 * The returned value of the handler method is set as result of the event context.
 *
 * @see com.sap.cds.Result
 */
public class ResultReturnResolver implements ReturnResolver {
    private static final Logger logger = LoggerFactory.getLogger(ResultReturnResolver.class);

    /**
     * Events whose contexts resolve can set a result on. An event added here also needs a case in
     * resolve; otherwise the default branch leaves the context unchanged and the return value is
     * ignored.
     */
    private static final Set<String> allowedEvents = Sets.newHashSet(
            "READ",
            "CREATE",
            "UPDATE",
            "DELETE",
            "UPSERT",
            "draftEdit",
            "draftPrepare",
            "draftActivate",
            "DRAFT_NEW",
            "DRAFT_PATCH",
            "DRAFT_CANCEL",
            "DRAFT_CREATE",
            "DRAFT_READ",
            "ACTIVE_READ");

    /**
     * Keyed by the generic type and filled only by the constructor. A type that turns out not to
     * be applicable is never stored, so it is examined again on every call.
     */
    private static final HashMap<Type, ResultReturnResolver> cache = new HashMap<>();

    /**
     * True for an iterable of maps. False for a single map, which resolve wraps before setting it
     * as the result.
     */
    private final boolean isIterable;

    private final Type genericType;

    /**
     * Creates a result return resolver for the given generic type
     *
     * @param type
     *            the given generic type
     * @return the resolver or {@code null} if not applicable
     */
    public static ResultReturnResolver createIfApplicable(Type type) {
        ResultReturnResolver cached;
        if ((cached = cache.get(type)) != null) {
            return cached;
        }

        try {
            // The iterable check runs first, so a type that is both an Iterable and a Map is
            // treated as an iterable.
            if (isApplicableIterableType(type)) {
                return new ResultReturnResolver(true, type);
            } else if (isApplicableMapType(type)) {
                return new ResultReturnResolver(false, type);
            }

            return null;
        } catch (IllegalArgumentException | ClassNotFoundException e) {
            logger.debug("Could not resolve generic type '{}'", type.getTypeName(), e);
            return null;
        }
    }

    private static boolean isApplicableIterableType(Type iterableType) throws ClassNotFoundException {
        if (iterableType == null) {
            return false;
        }

        // Example: List<Map<String, Object>> has the raw type List, which is Iterable, and exactly
        // one type argument. That argument passes isApplicableMapType, so the result is true.
        // List<String> fails because String is not a Map.
        if (ReflectionUtils.isParameterizedType(iterableType)) {
            ParameterizedType paramIterableType = ReflectionUtils.getParameterizedType(iterableType);

            if (Iterable.class.isAssignableFrom(ReflectionUtils.getClassForType(paramIterableType.getRawType())) &&
                paramIterableType.getActualTypeArguments().length == 1 &&
                isApplicableMapType(paramIterableType.getActualTypeArguments()[0])) {
                return true;
            }
        } else {
            // A non-parameterized type is accepted only through what it extends or implements.
            // Example: a class declared as extends ArrayList<Map<String, Object>> is accepted via
            // its parameterized generic superclass.
            Class<?> iterableExtender = ReflectionUtils.getClassForType(iterableType);

            if (Iterable.class.isAssignableFrom(iterableExtender)) {
                boolean applicableIterable = false;
                // For an interface, getSuperclass returns null, which is not Object.class.
                // getGenericSuperclass then yields null, and the null check at the top of this
                // method returns false for it.
                if (iterableExtender.getSuperclass() != Object.class) {
                    applicableIterable = isApplicableIterableType(iterableExtender.getGenericSuperclass());
                }

                if (!applicableIterable) {
                    // Generic interfaces are tried in declaration order, and the first applicable
                    // one ends the search.
                    for (Type genericInterface : iterableExtender.getGenericInterfaces()) {
                        applicableIterable = isApplicableIterableType(genericInterface);
                        if (applicableIterable) {
                            return applicableIterable;
                        }
                    }
                }

                return applicableIterable;
            }
        }

        return false;
    }

    private static boolean isApplicableMapType(Type mapType) throws ClassNotFoundException {
        if (mapType == null) {
            return false;
        }

        if (ReflectionUtils.isParameterizedType(mapType)) {
            ParameterizedType paramMapType = ReflectionUtils.getParameterizedType(mapType);

            // Needs exactly two type arguments, and only the key type is checked: Map<String,
            // Integer> is accepted, while Map<Integer, Object> is rejected. The value type is
            // never inspected.
            if (Map.class.isAssignableFrom(ReflectionUtils.getClassForType(paramMapType.getRawType())) &&
                    paramMapType.getActualTypeArguments().length == 2) {
                Type stringClazzType = paramMapType.getActualTypeArguments()[0];
                return String.class.isAssignableFrom(ReflectionUtils.getClassForType(stringClazzType));
            }
        } else {
            Class<?> mapExtender = ReflectionUtils.getClassForType(mapType);

            if (Map.class.isAssignableFrom(mapExtender)) {
                boolean applicableMap = false;
                if (mapExtender.getSuperclass() != Object.class) {
                    applicableMap = isApplicableMapType(mapExtender.getGenericSuperclass());
                }

                if (!applicableMap) {
                    for (Type genericInterface : mapExtender.getGenericInterfaces()) {
                        applicableMap = isApplicableMapType(genericInterface);
                        if (applicableMap) {
                            return applicableMap;
                        }
                    }
                }

                return applicableMap;
            }
        }

        return false;
    }

    private ResultReturnResolver(boolean isIterable, Type genericType) {
        this.isIterable = isIterable;
        this.genericType = genericType;
        // Construction itself fills the cache, so createIfApplicable never stores resolvers
        // separately.
        cache.put(genericType, this);
    }

    @Override
    public void resolve(Object returnValue, EventContext context) {
        Iterable<? extends Map<String, ?>> iterable;
        // The unchecked casts rely on the handler returning what its declared type, checked at
        // registration, promised. Both shapes reach setResult as an iterable.
        if (!isIterable) {
            iterable = ListUtils.getList((Map<String, ?>) returnValue);
        } else {
            iterable = (Iterable<? extends Map<String, ?>>) returnValue;
        }

        // setResult is called on the event-specific context type obtained through as(), one case
        // per event. Any other event leaves the context untouched.
        switch (context.getEvent()) {
        case "READ":
            context.as(CdsReadEventContext.class).setResult(iterable);
            break;
        case "CREATE":
            context.as(CdsCreateEventContext.class).setResult(iterable);
            break;
        case "UPDATE":
            context.as(CdsUpdateEventContext.class).setResult(iterable);
            break;
        case "DELETE":
            context.as(CdsDeleteEventContext.class).setResult(iterable);
            break;
        case "UPSERT":
            context.as(CdsUpsertEventContext.class).setResult(iterable);
            break;
        case "draftEdit":
            context.as(DraftEditEventContext.class).setResult(iterable);
            break;
        case "draftPrepare":
            context.as(DraftPrepareEventContext.class).setResult(iterable);
            break;
        case "draftActivate":
            context.as(DraftSaveEventContext.class).setResult(iterable);
            break;
        case "DRAFT_NEW":
            context.as(DraftNewEventContext.class).setResult(iterable);
            break;
        case "DRAFT_PATCH":
            context.as(DraftPatchEventContext.class).setResult(iterable);
            break;
        case "DRAFT_CANCEL":
            context.as(DraftCancelEventContext.class).setResult(iterable);
            break;
        case "DRAFT_CREATE":
            context.as(DraftCreateEventContext.class).setResult(iterable);
            break;
        case "DRAFT_READ":
            context.as(DraftReadEventContext.class).setResult(iterable);
            break;
        case "ACTIVE_READ":
            context.as(ActiveReadEventContext.class).setResult(iterable);
            break;
        default:
            break;
        }
    }

    @Override
    public void verifyOrThrow(HandlerDescriptor descriptor) {
        // Events from all annotations are merged into a set so each distinct event is checked
        // once. Example: annotations with events {READ} and {READ, CREATE} yield {READ, CREATE}.
        Set<String> events = new HashSet<>();
        for (AnnotationDescriptor ad : descriptor.getAnnotations()) {
            events.addAll(Arrays.asList(ad.getEvents()));
        }

        for (String event : events) {
            verifyEventOrThrow(event, descriptor);
        }
    }

    private void verifyEventOrThrow(String event, HandlerDescriptor descriptor) {
        // The error carries the event, the return type name and the handler method name, and it
        // stops registration at the first disallowed event.
        if (!allowedEvents.contains(event)) {
            throw new ErrorStatusException(CdsErrorStatuses.RETURN_TYPE_MISMATCH, event, genericType.getTypeName(),
                    descriptor.getMethodName());
        }
    }
}
