/*
 * Decides which data a CdsDataProcessor validates for the current event, then runs it. Create,
 * update and upsert are always validated. Draft new and draft patch are validated only when draft
 * messages are stored, and then the processor runs over the request's entity data against the
 * event target. For other events on an application service, when parameter validation is enabled
 * and the event is not a draft event, the parameters of the matching function or action are turned
 * into a synthesized structured type. The parameter values are read from the context, and the
 * processor validates those instead. The two entry points differ in where the entity data comes
 * from and in whether DRAFT_NEW is validated.
 */
package com.sap.cds.services.impl.utils;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsOperation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.impl.CdsAnnotatableImpl;
import com.sap.cds.reflect.impl.CdsElementBuilder;
import com.sap.cds.reflect.impl.CdsStructuredTypeBuilder;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.impl.draft.messages.DraftMessageUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public class ValidatorExecutor
{
    private static final Set<String> crudEvents = Set.of(CqnService.EVENT_CREATE, CqnService.EVENT_UPDATE, CqnService.EVENT_UPSERT);

    private static final Set<String> draftValidationEvents = Set.of(DraftService.EVENT_DRAFT_NEW, DraftService.EVENT_DRAFT_PATCH);

    private ValidatorExecutor()
    {
    }

    public static void processEntities(CdsDataProcessor processor, EventContext context)
    {
        // The plain entity data is used and DRAFT_NEW is included.
        runValidation(processor, context, () -> CdsServiceUtils.getEntities(context), true);
    }

    static void processResolvedEntities(CdsDataProcessor processor, EventContext context)
    {
        // Package-private and called from NotNullValidator. It uses resolved entity data and
        // leaves DRAFT_NEW out.
        runValidation(processor, context, () -> CdsServiceUtils.getEntitiesResolved(context), false);
    }

    private static void runValidation(CdsDataProcessor processor, EventContext context, Supplier<List<Map<String, Object>>> entities, boolean includeDraftNew)
    {
        if (isValidationEvent(context, includeDraftNew))
        {
            // The supplier is invoked only here, so entity data is never fetched for events that
            // are not validated.
            processor.process(entities.get(), context.getTarget());
        }
        else if (context.getService() instanceof ApplicationService && context.getCdsRuntime().getEnvironment().getCdsProperties().getQuery().getValidation().getParameters().isEnabled()
            && !CdsModelUtils.isDraftEvent(context.getEvent()))
        {
            handleOperationParameters(processor, context);
        }

    }

    /**
     * Checks if the current event is a CRUD event which needs to be validated. <br>
     * DRAFT_NEW and DRAFT_PATCH events are only validated if draft messages are stored; DRAFT_NEW can be excluded with the {@code includeDraftNew} parameter.
     *
     * @param context The {@link EventContext}
     * @param includeDraftNew Whether DRAFT_NEW events should be included or not
     * @return {@code True} if the current event is a CRUD event which needs to be validated
     */
    public static boolean isValidationEvent(EventContext context, boolean includeDraftNew)
    {
        return crudEvents.contains(context.getEvent()) || validateDraft(context, includeDraftNew);
    }

    private static boolean validateDraft(EventContext context, boolean includeDraftNew)
    {
        // For example, DRAFT_PATCH is validated whenever draft messages are stored, while
        // DRAFT_NEW also needs includeDraftNew to be true. Without stored messages, neither is
        // validated.
        return draftValidationEvents.contains(context.getEvent()) && (includeDraftNew || !context.getEvent().equals(DraftService.EVENT_DRAFT_NEW))
            && DraftMessageUtils.isDraftMessagesStored(context);
    }

    private static void handleOperationParameters(CdsDataProcessor processor, EventContext context)
    {
        getOperationAsStructuredType(context).ifPresent(definition -> processor.process(definition.getValue(), definition.getKey()));
    }

    private static Optional<Pair<CdsStructuredType, Map<String, Object>>> getOperationAsStructuredType(EventContext context)
    {

        // Each parameter becomes an element that keeps its annotations, name, not-null flag,
        // default value and type, so filters based on annotations, not-null or defaults treat
        // parameters like entity elements.
        List<CdsElementBuilder<?>> parameters = detectOperationParameters(context).map(
            p -> new CdsElementBuilder<>(p.annotations().collect(Collectors.toList()), p.getName(), null, false, false, p.isNotNull(), false, p.getDefaultValue().orElse(null), "").type(p.getType()))
            .collect(Collectors.toList());

        if (!parameters.isEmpty())
        {
            // For example, event "submit" on service "S" yields the name
            // "submit_internalOperationType" and the qualified name
            // "S.submit_internalOperationType". The INTERNAL_OPERATION_TYPE annotation lets error
            // handling report MISSING_VALUE instead of VALUE_REQUIRED.
            String typeName = context.getEvent().concat("_internalOperationType");
            final CdsStructuredTypeBuilder<CdsStructuredType> builder = new CdsStructuredTypeBuilder<>(
                Collections.singletonList(CdsAnnotatableImpl.CdsAnnotationImpl.annotation(CdsAnnotations.INTERNAL_OPERATION_TYPE.name(), true)),
                String.join(".", context.getService().getName(), typeName), typeName, CdsKind.TYPE, "");

            builder.addElements(parameters);
            CdsStructuredType type = builder.build();
            Map<String, Object> data = new HashMap<>();
            // Each parameter's value is read from the event context under the parameter's name.
            type.elements().forEach(e -> data.put(e.getName(), context.get(e.getName())));
            return Optional.of(Pair.of(builder.build(), data));
        }

        return Optional.empty();
    }

    private static Stream<CdsParameter> detectOperationParameters(EventContext context)
    {
        String targetName;
        String operationName;
        // For a bound operation, the target entity's name is used with the bare event name. For an
        // unbound operation there is no target, and the event is qualified with the service name,
        // for example "S.submit".
        if (context.getTarget() != null)
        {
            targetName = context.getTarget().getQualifiedName();
            operationName = context.getEvent();
        }
        else
        {
            targetName = null;
            operationName = String.join(".", context.getService().getName(), context.getEvent());
        }

        // Functions are looked up first, and actions only when no function matches. If neither
        // exists, the stream is empty and no parameter validation runs.
        return CdsModelUtils.getFunction(context.getModel(), targetName, operationName)
            .map(CdsOperation::parameters)
            .orElseGet(() -> CdsModelUtils.getAction(context.getModel(), targetName, operationName)
                .map(CdsOperation::parameters).orElseGet(Stream::empty));
    }

}
