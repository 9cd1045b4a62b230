package com.sap.cds.services.impl.utils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.helpers.MessageFormatter;

import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.CdsAnnotations;

/**
 * Reports a validation error on the given elements: as error message when errors are combined (and no exception is
 * forced), otherwise as exception. The first element is the target, the others are additional targets.
 */
public class ValidatorErrorUtils {

	private ValidatorErrorUtils() {
	}

	public static void handleValidationError(EventContext context, boolean forceException, Path path, List<CdsElement> elements,
			CdsAnnotations messageAnnotation, ErrorStatus status, Object... args) {
		// a message given by the annotation of the element replaces the text of the status
		String custom = messageAnnotation != null && messageAnnotation.getOrValue(elements.get(0), null) instanceof String s ? s : null;
		String messageOrKey = custom != null ? custom : status.getCodeString();
		String text = context.getCdsRuntime().getLocalizedMessage(messageOrKey, args, context.getParameterInfo().getLocale());
		if (custom == null && Objects.equals(text, status.getCodeString())) {
			text = MessageFormatter.arrayFormat(status.getDescription(), args).getMessage();
		}
		List<MessageTarget> additional = elements.stream().skip(1).map(e -> MessageTarget.create(path, e)).collect(Collectors.toList());
		if (!forceException && context.getCdsRuntime().getEnvironment().getCdsProperties().getErrors().isCombined()) {
			context.getMessages().error(text).code(status.getCodeString()).target(path, elements.get(0)).additionalTargets(additional);
			return;
		}
		ServiceException e = custom == null ? new ErrorStatusException(status, args) : new ServiceException(status, messageOrKey, args);
		throw e.messageTarget(path, elements.get(0)).additionalTargets(additional);
	}
}
