package com.sap.cds.services.impl.cds;

import java.util.Map;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.persistence.NullElementValidator;
import com.sap.cds.services.utils.model.CdsAnnotations;

/**
 * Rejects writes to application services that leave an element annotated with @mandatory (or
 * {@code @Common.FieldControl: #Mandatory}) without a value; a blank string counts as no value.
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class MandatoryHandler extends NullElementValidator {

	@Override
	protected boolean check(CdsElement element) {
		return CdsAnnotations.MANDATORY.isTrue(element)
				|| CdsAnnotations.COMMON_FIELDCONTROL.getOrDefault(element) instanceof Map<?, ?> fieldControl && "Mandatory".equals(fieldControl.get("#"));
	}

	@Override
	protected boolean isNull(Object value) {
		return value == null || value instanceof String s && s.isBlank();
	}
}
