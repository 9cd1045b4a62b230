/*
 * Rejects create, update and upsert payloads that leave required elements empty. runCheck walks
 * each batch of entries with a DataProcessor and throws VALUE_REQUIRED on the first empty element
 * found. Subclasses decide through check which elements are required and through isNull what
 * counts as empty.
 */
package com.sap.cds.services.impl.persistence;

import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class NullElementValidator implements EventHandler {

    @Before(event = {"CREATE", "UPDATE", "UPSERT"})
    @HandlerOrder(11100)
    public void runCheck(EventContext context) {
        // Only UPDATE is treated as partial. CREATE and UPSERT check elements even when they are
        // absent from the entry.
        boolean isPartialUpdate = "UPDATE".equals(context.getEvent());

        DataProcessor.create().action(new DataProcessor.Action() {
            @Override
            public void entries(Path path, CdsElement associationElement, CdsStructuredType type, Iterable<Map<String, Object>> data) {
                // keys of the association are not checked
                List<CdsElement> keyElements = CdsModelUtils.getAssociationKeys(associationElement);
                // Each entry pairs an element with a partner element, or with null.
                Map<CdsElement, CdsElement> reducedElements = CdsModelUtils.reduceAssociationElements(type);

                // A pair is dropped when either side is an association key. It is kept only if
                // checkNull accepts the first element.
                List<Map.Entry<CdsElement, CdsElement>> notNullElements =
                        reducedElements.entrySet().stream()
                                .filter(entry -> !keyElements.contains(entry.getKey()) && !keyElements.contains(entry.getValue()))
                                .filter(entry -> NullElementValidator.this.checkNull(entry.getKey()))
                                .collect(Collectors.toList());

                if (notNullElements.isEmpty()) {
                    // nothing to check
                    return;
                }

                for (Map<String, Object> map : data) {
                    for (Map.Entry<CdsElement, CdsElement> entry : notNullElements) {
                        // The check is skipped when the update is partial and neither name is in
                        // the map. Otherwise it fails when the first value is empty and the
                        // partner is null or empty. For example, UPDATE {} skips every pair, while
                        // CREATE {} fails on the first pair that isNull treats as empty.
                        if (!(isPartialUpdate && !map.containsKey(entry.getKey().getName()) && (entry.getValue() == null || !map.containsKey(entry.getValue().getName())))
                                && (isNull(map.get(entry.getKey().getName())) && (isNull(entry.getValue()) || isNull(map.get(entry.getValue().getName()))))) {
                            // The message joins both element names with ' / ' when a partner
                            // exists, and adds the type name.
                            throw new ErrorStatusException(CdsErrorStatuses.VALUE_REQUIRED,
                                    entry.getKey().getName() + (entry.getValue() != null ? "' / '" + entry.getValue().getName() : ""),
                                    type.getName());
                        }
                    }
                }
            }
        }).process(CdsServiceUtils.getEntitiesResolved(context), context.getTarget());
    }

    /**
     * Null elements, simple types with a default, and associations ending in _drafts are exempt;
     * all other elements go to check.
     */
    public boolean checkNull(CdsElement element) {
        if (element == null) {
            return false;
        }

        // ignore elements with a default value or drafts backlink
        if (element.getType().isSimple() && element.getType().as(CdsSimpleType.class).defaultValue().isPresent()) {
            return false;
        }
        if (element.getType().isAssociation() && element.getName().endsWith("_drafts")) {
            return false;
        }

        return check(element);
    }

    protected abstract boolean check(CdsElement element);

    /**
     * Also called with the partner element object itself, so a null partner counts as empty only
     * if isNull(null) is true.
     */
    protected abstract boolean isNull(Object value);
}
