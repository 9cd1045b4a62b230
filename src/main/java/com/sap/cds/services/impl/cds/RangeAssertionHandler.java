/*
 * Before events of any application service, checks that values of elements annotated with
 * @assert.range lie between the two bounds given in that annotation. The data processor only calls
 * the validator for elements that pass hasAssertRange, and ValidatorUtils.process walks the
 * event's data with it. Each bound is parsed into the element's own CDS type, and a bound that
 * cannot be parsed raises INVALID_ANNOTATION.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.ValidatorUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.util.CdsTypeUtils;

import java.util.List;
import java.util.stream.Collectors;

@ServiceName(value = "*", type = ApplicationService.class)
public class RangeAssertionHandler implements EventHandler {

	@Before
	@HandlerOrder(11100)
	public void runCheck(EventContext context) {

		CdsDataProcessor cdsDataProcessor = CdsDataProcessor.create()
				.addValidator(RangeAssertionHandler::hasAssertRange, rangeValidator(context));
		ValidatorUtils.process(cdsDataProcessor, context);
	}

	private CdsDataProcessor.Validator rangeValidator(EventContext context) {
		return (path, element, value) -> {
			if (value != null) {
				// The cast to List holds because hasAssertRange only lets through elements whose
				// annotation is a two-element list.
				Object rangeValues = CdsAnnotations.ASSERT_RANGE.getListOrValue(element, null);
				List<Comparable<Object>> rangeConvertedValues = getConvertedRange(context, (List<Object>) rangeValues,
						element, element.getDeclaringType().getName());

				if (!rangeConvertedValues.isEmpty()) {

					Comparable<Object> minValue = rangeConvertedValues.get(0);
					Comparable<Object> maxValue = rangeConvertedValues.get(1);
					Comparable<Object> elementValue = (Comparable<Object>) value;
					// Both bounds are inclusive: with range [1, 10], a value of 10 passes and 11
					// is reported as VALUE_OUT_OF_RANGE, along with the element name, min and max.
					if (elementValue.compareTo(maxValue) > 0 || elementValue.compareTo(minValue) < 0) {
						ValidatorUtils.handleValidationError(context, path, element,
								CdsErrorStatuses.VALUE_OUT_OF_RANGE, element.getName(), minValue, maxValue);
					}

				}
			}
		};
	}

	private static boolean hasAssertRange(Path path, CdsElement element, CdsType type) {
		Object rangeValues = CdsAnnotations.ASSERT_RANGE.getListOrValue(element, null);

		// A single value or a list of any length other than two does not qualify, so the element
		// is not checked at all.
		return rangeValues instanceof List && ((List<?>) rangeValues).size() == 2 && isAllowedType(element.getType());
	}

	private static List<Comparable<Object>> getConvertedRange(EventContext context, List<Object> rangeValues,
			CdsElement element, String entityName) {
		try {
			// Each bound is turned into a string and parsed with the element's base type, so an
			// annotated 5 on an Integer element becomes the same Comparable class as the data
			// value and compareTo can be used.
			return rangeValues.stream()
					.map(oValue -> (Comparable<Object>) CdsTypeUtils
							.parse(element.getType().as(CdsSimpleType.class).getType(),
									oValue.toString()))
					.collect(Collectors.toList());
		} catch (CdsDataException e) {
			// The parse failure is wrapped with the annotation name, element name and declaring
			// entity name.
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_ANNOTATION,
					CdsAnnotations.ASSERT_RANGE.toString(), element.getName(), entityName, e);
		}
	}

	private static boolean isAllowedType(CdsType elementType) {
		if (!(elementType instanceof CdsSimpleType)) {
			return false;
		}
		// Only numeric and date/time types qualify; strings, booleans and other simple types are
		// never range-checked.
		switch (elementType.as(CdsSimpleType.class).getType()) {
		case INTEGER:
		case INTEGER64:
		case DECIMAL:
		case DECIMAL_FLOAT:
		case DOUBLE:
		case DATE:
		case TIME:
		case DATETIME:
		case TIMESTAMP:
			return true;
		default:
			return false;
		}
	}
}
