/*
 * Before-handler for every ApplicationService event that checks enum values in the payload. At
 * order 11100 it builds a CdsDataProcessor whose validator runs only on enum-typed elements not
 * opted out via the range-assert annotation. ValidatorUtils then walks the event's data with it.
 * Each non-null value that is not one of the enum's values is reported as INVALID_ENUM, with the
 * allowed values listed in the message.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEnumType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.ValidatorUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.stream.Collectors;

@ServiceName(value = "*", type = ApplicationService.class)
public class EnumAssertionHandler implements EventHandler {

  @Before
  @HandlerOrder(11100)
  public void runCheck(EventContext context) {
    // A new processor is built per event so that the validator lambda can capture this event's
    // context for error reporting.
    CdsDataProcessor cdsDataProcessor =
        CdsDataProcessor.create()
            .addValidator(
                EnumAssertionHandler::isEnumWithAssertRange,
                (path, element, elementValue) ->
                    ensureValidEnum(context, path, element, elementValue));
    ValidatorUtils.process(cdsDataProcessor, context);
  }

  private static void ensureValidEnum(
      EventContext context, Path path, CdsElement element, Object elementValue) {
    // non-null check
    if (elementValue != null) {
      // The cast is valid because isEnumWithAssertRange only admits elements whose type is an
      // enum.
      CdsEnumType<?> enumType = (CdsEnumType<?>) element.getType();
      if (!enumType.hasValue(elementValue)) {
        // collect the valid enum values for the error message
        String validEnumValues =
            enumType.enumerals().values().stream()
                .map(e -> e.value() + " (" + e.name() + ")")
                .collect(Collectors.joining(", "));
        // The message lists each enumeral as "value (name)" joined by commas. For example,
        // enumerals low=1 and high=2 give "1 (low), 2 (high)".
        ValidatorUtils.handleValidationError(
            context,
            path,
            element,
            CdsErrorStatuses.INVALID_ENUM,
            element.getName(),
            validEnumValues);
      }
    }
  }

  private static boolean isEnumWithAssertRange(Path path, CdsElement element, CdsType type) {
    // Only an explicit false disables the check. A missing annotation or any other value keeps it
    // active.
    return type.isEnum() && !Boolean.FALSE.equals(CdsAnnotations.ASSERT_RANGE.getOrDefault(element));
  }
}
