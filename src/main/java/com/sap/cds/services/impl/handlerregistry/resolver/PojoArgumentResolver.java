package com.sap.cds.services.impl.handlerregistry.resolver;

import com.google.common.collect.Sets;
import com.sap.cds.CdsData;
import com.sap.cds.Result;
import com.sap.cds.ql.CdsName;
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
import com.sap.cds.services.utils.ResultUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves an POJO {@link CdsData} or lazy access result argument in supported event context.
 *
 * <p>
 * This resolver solves two use cases:
 *
 * <b>1. {@link CdsData} types against EventContext#getResult()</b>:
 *
 * <pre>
 * &#64;On(event = CqnService.EVENT_READ)
 * public void doSomething(PojoParamType pojoArgument) {
 *     // as a single object
 * }
 *
 *  // or as a stream:
 *  &#64;On(event = CqnService.EVENT_READ)
 *  public void doSomething(Stream<PojoParamType> pojoArgument) {
 *      // ...
 *  }
 *
 *  // or as a list object
 *  &#64;On(event = CqnService.EVENT_READ)
 *  public void doSomething(List<PojoParamType> pojoArgument) {
 *      // ...
 *  }
 * </pre>
 *
 * Resolves the paramType as the {@link Result}:
 *
 * <pre>
 * &#64;On(event = CqnService.EVENT_UPDATE)
 * public void doSomething(Result result) {
 *     // ...
 * }
 * </pre>
 *
 * If the event context is already completed, its result is converted into the argument.
 *
 * <p>
 * <b>2. {@link CdsData} types against EventContext#getCqn()</b>:
 *
 * <pre>
 * &#64;Before
 * public void doSomething(PojoParamType pojoArgument) {
 *     // as an object
 * }
 *
 * // or as a stream:
 * &#64;Before
 * public void doSomething(Stream<PojoParamType> pojoArgument) {
 *     // ...
 * }
 *
 * // or as a list object
 * &#64;Before
 * public void doSomething(List<PojoParamType> pojoArgument) {
 *     // ...
 * }
 * </pre>
 *
 * Otherwise the entries of the cqn statement are converted into a single object, a list or a stream.
 * A {@link Result} argument resolves to {@code null} in this case.
 */
public class PojoArgumentResolver implements ArgumentResolver {
    /**
     * SINGLE is a CdsData parameter, STREAM and LIST are Stream<T> or List<T> of a CdsData type T,
     * and RESULT is a Result parameter.
     */
    private enum ArgumentType {SINGLE, STREAM, LIST, RESULT};

    private static final Logger logger = LoggerFactory.getLogger(PojoArgumentResolver.class);

    /**
     * Events this resolver can serve; verifyOrThrow rejects a handler bound to any other event.
     * The strings match the case labels in resolve, including the mixed-case draft events.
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
     * Keyed by the full generic type, so List<A> and List<B> get separate resolvers.
     */
    private static final HashMap<Type, PojoArgumentResolver> cache = new HashMap<>();

    private final Class<?> pojoClass;

    private final Type genericType;

    private final ArgumentType argumentType;

    /**
     * Creates a pojo argument resolver for the given generic type
     *
     * @param clazz
     *            the given type without any generic typing
     * @param genericType
     *            the given generic type
     * @return the resolver or {@code null} if not applicable
     */
    public static PojoArgumentResolver createIfApplicable(Class<?> clazz, Type genericType) {
        PojoArgumentResolver cached;
        if ((cached = cache.get(genericType)) != null) {
            return cached;
        }

        try {
            // Checked before Result, so a type that is both CdsData and Result resolves as SINGLE.
            if (isPojoClass(clazz)) {
                return new PojoArgumentResolver(clazz, genericType, ArgumentType.SINGLE);
            } else if (Result.class.isAssignableFrom(clazz)) {
                // A Result parameter has no element type. CdsData only fills the field, because
                // convert returns the Result unchanged.
                return new PojoArgumentResolver(CdsData.class, genericType, ArgumentType.RESULT);
            }

            boolean stream = Stream.class.isAssignableFrom(clazz);
            boolean list = List.class.isAssignableFrom(clazz);

            // Any other parameter type is not applicable here; null lets other resolvers be tried.
            if (!stream && !list) {
                return null;
            }

            ParameterizedType collectionType = ReflectionUtils.getParameterizedType(genericType);
            if (collectionType.getActualTypeArguments().length != 1) {
                // our POJO classes MUST return a generic type argument
                return null;
            }

            // The element type comes from the single type argument, e.g. PojoParamType from
            // List<PojoParamType>.
            Class<?> pojoClass = ReflectionUtils.getClassForType(collectionType.getActualTypeArguments()[0]);
            if (!isPojoClass(pojoClass)) {
                return null;
            }

            return new PojoArgumentResolver(pojoClass, genericType, stream ? ArgumentType.STREAM : ArgumentType.LIST);
        } catch (IllegalArgumentException | ClassNotFoundException e) {
            logger.debug("Could not resolve generic type '{}'", genericType.getTypeName(), e);
            return null;
        }
    }

    private static boolean isPojoClass(Class<?> pojoClass) throws ClassNotFoundException {
        return CdsData.class.isAssignableFrom(pojoClass);
    }

    private PojoArgumentResolver(Class<?> pojoClass, Type genericType, ArgumentType argumentType) {
        this.pojoClass = pojoClass;
        this.genericType = genericType;
        this.argumentType = argumentType;
        cache.put(genericType, this);
    }

    @Override
    public Object resolve(EventContext context) {
        // After completion the handler receives the result. Before completion it receives the
        // entries of the CQN statement.
        if (context.isCompleted()) {
            // Each case views the context through its event's own type to reach getResult.
            switch (context.getEvent()) {
            case "READ":
                return convert(context.as(CdsReadEventContext.class).getResult());
            case "CREATE":
                return convert(context.as(CdsCreateEventContext.class).getResult());
            case "UPDATE":
                return convert(context.as(CdsUpdateEventContext.class).getResult());
            case "DELETE":
                return convert(context.as(CdsDeleteEventContext.class).getResult());
            case "UPSERT":
                return convert(context.as(CdsUpsertEventContext.class).getResult());
            case "DRAFT_NEW":
                return convert(context.as(DraftNewEventContext.class).getResult());
            case "draftEdit":
                return convert(context.as(DraftEditEventContext.class).getResult());
            case "DRAFT_PATCH":
                return convert(context.as(DraftPatchEventContext.class).getResult());
            case "draftPrepare":
                return convert(context.as(DraftPrepareEventContext.class).getResult());
            case "draftActivate":
                return convert(context.as(DraftSaveEventContext.class).getResult());
            case "DRAFT_CANCEL":
                return convert(context.as(DraftCancelEventContext.class).getResult());
            case "DRAFT_CREATE":
                return convert(context.as(DraftCreateEventContext.class).getResult());
            case "DRAFT_READ":
                return convert(context.as(DraftReadEventContext.class).getResult());
            case "ACTIVE_READ":
                return convert(context.as(ActiveReadEventContext.class).getResult());
            // Events without a case here resolve to null, even if allowedEvents accepts them.
            default:
                return null;
            }
        } else {
            // Before completion there is no result, so a Result parameter resolves to null.
            if (argumentType == ArgumentType.RESULT) {
                return null;
            }
            // Only these events are read from their statement's entries. READ, DELETE and the
            // remaining draft events resolve to null before completion.
            switch (context.getEvent()) {
            case "CREATE":
                // Entries are wrapped into a Result so the same convert serves both phases.
                return convert(ResultUtils.convert(context.as(CdsCreateEventContext.class).getCqn().entries()));
            case "UPDATE":
                return convert(ResultUtils.convert(context.as(CdsUpdateEventContext.class).getCqn().entries()));
            case "UPSERT":
                return convert(ResultUtils.convert(context.as(CdsUpsertEventContext.class).getCqn().entries()));
            case "DRAFT_NEW":
                return convert(ResultUtils.convert(context.as(DraftNewEventContext.class).getCqn().entries()));
            case "DRAFT_PATCH":
                return convert(ResultUtils.convert(context.as(DraftPatchEventContext.class).getCqn().entries()));
            case "DRAFT_CREATE":
                return convert(ResultUtils.convert(context.as(DraftCreateEventContext.class).getCqn().entries()));
            default:
                return null;
            }
        }
    }

    private Object convert(Result result) {
        switch (argumentType) {
        case RESULT:
            return result;
        case STREAM:
            return result.streamOf(pojoClass);
        case LIST:
            return result.listOf(pojoClass);
        case SINGLE:
            return result.single(pojoClass);
        default:
            // Unreachable while every ArgumentType has a case above.
            throw new IllegalStateException();
        }
    }

    @Override
    public void verifyOrThrow(HandlerDescriptor descriptor) {
        // Collects events across all annotations. The set removes duplicates, so each event is
        // checked once.
        Set<String> events = new HashSet<>();
        for (AnnotationDescriptor ad : descriptor.getAnnotations()) {
            events.addAll(Arrays.asList(ad.getEvents()));
        }

        for (String event : events) {
            verifyEventOrThrow(event, descriptor);
        }
    }

    private void verifyEventOrThrow(String event, HandlerDescriptor descriptor) {
        if (!allowedEvents.contains(event)) {
            throw new ErrorStatusException(CdsErrorStatuses.POJO_ARGUMENT_MISMATCH, event, genericType.getTypeName(),
                descriptor.getMethodName());
        }
    }

    @Override
    public String[] indicateEntities() {
        // Entity name comes from @CdsName on the element type. Without that annotation no entity
        // is implied.
        CdsName cdsName = pojoClass.getAnnotation(CdsName.class);
        if (cdsName != null) {
            return new String[] {cdsName.value()};
        }

        return new String[0];
    }
}
