/*
 * Checks that elements the model requires to be non-null actually have values in the data of an
 * event, and reports each violation through ValidatorErrorUtils. runNotNullCheck builds a
 * DataProcessor. Its filter, requiresNotNullCheck, selects the elements to check, and its
 * validator, assertNotNull, decides what counts as missing. The processor is put into insert or
 * update mode based on the statement stored under "cqn" and is then run through
 * ValidatorExecutor.processResolvedEntities, which processes entity data for validation events, or
 * operation parameters in other cases. Foreign key elements are skipped by the filter and are
 * instead checked through their forward association in the validator.
 */
package com.sap.cds.services.impl.utils;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.impl.DataProcessor;
import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class NotNullValidator
{
    private NotNullValidator()
    {
    }

    public static void runNotNullCheck(EventContext context, boolean forceException)
    {
        // Default rule: an element is required when it is declared not null and the ASSERT_NOTNULL
        // annotation is true for it. Only Java null counts as a null value, and no message
        // annotation is passed.
        runNotNullCheck(context, forceException, e -> e.isNotNull() && CdsAnnotations.ASSERT_NOTNULL.isTrue(e), Objects::isNull, null);
    }

    public static void runNotNullCheck(EventContext context, boolean forceException, Predicate<CdsElement> requiredByModel, Predicate<Object> isNull,
        CdsAnnotations messageAnnotation)
    {
        final DataProcessor processor = DataProcessor.create()
            .addValidator(requiresNotNullCheck(requiredByModel), assertNotNull(context, forceException, isNull, messageAnnotation),
                CdsDataProcessor.Mode.DECLARED);

        final Object cqn = context.get("cqn");

        // When the context holds no insert, update or upsert statement, the processor's mode is
        // left as created.
        if (cqn instanceof CqnInsert)
        {
            processor.forInsert();
        }
        else if (cqn instanceof CqnUpdate || cqn instanceof CqnUpsert)
        {
            processor.forUpdate();
        }
        ValidatorExecutor.processResolvedEntities(processor, context);
    }

    private static CdsDataProcessor.Filter requiresNotNullCheck(Predicate<CdsElement> requiredByModel)
    {
        return (path, element, type) -> {
            // A null element, and a simple-typed element that has a default value, are never
            // checked.
            if (element == null || element.getType().isSimple() && element.defaultValue().isPresent())
            {
                return false;
            }
            if (CdsAnnotations.ODATA_FOREIGN_KEY_FOR.getOrValue(element, null) != null)
            {
                // ignore foreign key elements already processed with their parent associations
                return false;
            }
            if (!requiredByModel.test(element))
            {
                return false;
            }
            // The path is walked backwards. The first segment names how the current data was
            // reached. If the segment before it has an association of that name, this data is the
            // target of that association, and the target's key elements, or elements referenced by
            // a key through ODATA_FOREIGN_KEY_FOR, are skipped.
            Iterator<ResolvedSegment> segments = path.reverse();
            String lastSegment = segments.next().segment().id();
            if (segments.hasNext())
            {
                Optional<CdsElement> optAssociation = segments.next().type().findAssociation(lastSegment);
                if (optAssociation.isPresent())
                {
                    CdsElement association = optAssociation.get();
                    List<CdsElement> keyElements = CdsModelUtils.getAssociationKeys(association);
                    // ignore foreign key elements already processed with their parent associations
                    if (keyElements.contains(element) || keyElements.stream().anyMatch(k -> element.getName().equals(CdsAnnotations.ODATA_FOREIGN_KEY_FOR.getOrDefault(k))))
                    {
                        return false;
                    }
                }
            }
            return true;
        };
    }

    private static CdsDataProcessor.Validator assertNotNull(EventContext context, boolean forceException, Predicate<Object> isNull, CdsAnnotations messageAnnotation)
    {
        // Only CqnUpdate counts as partial. An upsert is treated like an insert, so missing
        // non-association elements are errors there too.
        boolean isPartialUpdate = context.get("cqn") instanceof CqnUpdate;
        return (path, element, value) -> {
            boolean isAssociation = element.getType().isAssociation();
            // ABSENT marks an element missing from the payload, as distinct from an element sent
            // with an explicit null.
            boolean notInRequestBody = value == CdsDataProcessor.ABSENT;
            // Explicit null fails in every mode. A missing plain element fails unless the event is
            // a partial update. A missing association instead has its foreign key values checked
            // on the parent.
            if (isNull.test(value))
            {
                handleNotNullError(context, forceException, path, element, element.getDeclaringType(), messageAnnotation);
            }
            else if (!isPartialUpdate && !isAssociation && notInRequestBody)
            {
                handleNotNullError(context, forceException, path, element, element.getDeclaringType(), messageAnnotation);
            }
            else if (notInRequestBody)
            {
                invalidFkElementsOfFwdAssociation(context.getModel(), isPartialUpdate, path, element, isNull)
                    .forEach(e -> handleNotNullError(context, forceException, path, e, element.getDeclaringType(), messageAnnotation));
            }
        };
    }

    private static Stream<CdsElement> invalidFkElementsOfFwdAssociation(CdsModel model, boolean isPartialUpdate, Path path, CdsElement element, Predicate<Object> isNull)
    {
        boolean isFwdAssociation = element.getType().isAssociation() && !com.sap.cds.util.CdsModelUtils.isReverseAssociation(element);
        if (isFwdAssociation)
        {
            // These are the values of the entity declaring the association, and the foreign key
            // names come from the keys of the foreign key mapping.
            final Map<String, Object> parentValues = path.target().values();
            final Set<String> fkElements = CdsModelUtils.getFkMapping(model, element, false).keySet();
            Stream<String> fks = fkElements.stream();
            // For example, with a key set {a_ID} and parent values {title}: on insert a_ID is
            // missing and is reported, while on update it is not reported, because only keys sent
            // with a null value are reported.
            if (isPartialUpdate)
            {
                fks = fks.filter(e -> parentValues.containsKey(e) && isNull.test(parentValues.get(e)));
            }
            else
            {
                fks = fks.filter(e -> !parentValues.containsKey(e) || isNull.test(parentValues.get(e)));
            }
            // Each key name is parsed into path segments and resolved against the association's
            // declaring type, so structured key paths resolve to their element.
            return fks.map(e -> com.sap.cds.util.CdsModelUtils.element(element.getDeclaringType(), PathParser.segments(e)));
        }
        return Stream.empty();
    }

    private static void handleNotNullError(EventContext context, boolean forceException, Path path, CdsElement element, CdsStructuredType entity,
        CdsAnnotations messageAnnotation)
    {
        // ValidatorExecutor annotates its synthesized parameter types with
        // INTERNAL_OPERATION_TYPE. Elements of such a type get MISSING_VALUE with just the element
        // name, while entity elements get VALUE_REQUIRED with the element name and the entity's
        // qualified name.
        if (CdsModelUtils.isInternalOperationType(element.getDeclaringType().as(CdsDefinition.class)))
        {
            ValidatorErrorUtils.handleValidationError(context, forceException, path, List.of(element), messageAnnotation, CdsErrorStatuses.MISSING_VALUE, element.getName());
        }
        else
        {
            ValidatorErrorUtils.handleValidationError(context, forceException, path, List.of(element), messageAnnotation, CdsErrorStatuses.VALUE_REQUIRED, element.getName(), entity.getQualifiedName());
        }
    }

}
