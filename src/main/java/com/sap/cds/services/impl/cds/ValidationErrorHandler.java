package com.sap.cds.services.impl.cds;

import java.util.HashSet;
import java.util.Set;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.messages.Message;

/**
 * With combined errors (cds.errors.combined), the validations of application services report their errors as
 * messages; this handler rejects the request once they all ran, if they reported an error. The messages present
 * before the validations are remembered, so that only the errors of this event count.
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class ValidationErrorHandler implements EventHandler {

	private static final String PREVIOUS_MESSAGES = "cds.internal.validations.previousMessages";
	// set when the errors are to be thrown only after the event was processed (draft messages are stored)
	private static final String THROW_IN_AFTER = "cds.internal.validations.throwIfErrorInAfter";

	@Before
	@HandlerOrder(11000)
	public void rememberMessages(EventContext context) {
		context.put(PREVIOUS_MESSAGES, new HashSet<>(context.getMessages().stream().toList()));
	}

	@Before
	@HandlerOrder(11200)
	public void throwBefore(EventContext context) {
		if (!Boolean.TRUE.equals(context.get(THROW_IN_AFTER))) {
			throwIfNewError(context);
		}
	}

	@After
	@HandlerOrder(11000)
	public void throwAfter(EventContext context) {
		if (Boolean.TRUE.equals(context.get(THROW_IN_AFTER))) {
			throwIfNewError(context);
		}
	}

	@SuppressWarnings("unchecked")
	private static void throwIfNewError(EventContext context) {
		if (!context.getCdsRuntime().getEnvironment().getCdsProperties().getErrors().isCombined()) {
			return;
		}
		Set<Message> previous = (Set<Message>) context.get(PREVIOUS_MESSAGES);
		if (context.getMessages().stream().anyMatch(m -> m.getSeverity() == Message.Severity.ERROR && (previous == null || !previous.contains(m)))) {
			context.getMessages().throwIfError();
		}
	}
}
