package com.sap.cds.services.impl.handlerregistry.resolver;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;
import com.sap.cds.services.utils.ResultUtils;

/**
 * Resolves any other return value of an event handler method: a non-null value is stored as result
 * of the event context (key "result") and completes it.
 * <pre>
 * &#64;On(event = "myFunction")
 * public Integer doSomething(...) {
 *     return 42;
 * }
 * </pre>
 * On events whose result is a {@link com.sap.cds.Result}, a returned map or iterable of maps is
 * converted into one. A {@code null} return leaves the event context untouched.
 */
public class ObjectReturnResolver implements ReturnResolver {

	/** Stateless, so one shared instance serves every handler. */
	private static final ObjectReturnResolver instance = new ObjectReturnResolver();

	/** Events with a Result as result, as in ResultReturnResolver. */
	private static final Set<String> resultEvents = Set.of("READ", "CREATE", "UPDATE", "DELETE", "UPSERT",
			"draftEdit", "draftPrepare", "draftActivate", "DRAFT_NEW", "DRAFT_PATCH", "DRAFT_CANCEL",
			"DRAFT_CREATE", "DRAFT_READ", "ACTIVE_READ");

	public static ObjectReturnResolver createIfApplicable() {
		return instance;
	}

	private ObjectReturnResolver() {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void resolve(Object returnValue, EventContext context) {
		if (returnValue == null) {
			return;
		}
		Object result = returnValue;
		if (resultEvents.contains(context.getEvent())) {
			if (returnValue instanceof Map<?, ?> map) {
				result = ResultUtils.convert(List.of((Map<String, ?>) map));
			} else if (returnValue instanceof Iterable<?> iterable) {
				result = ResultUtils.convert((Iterable<? extends Map<String, ?>>) iterable);
			}
		}
		context.put("result", result);
		context.setCompleted();
	}

	@Override
	public void verifyOrThrow(HandlerDescriptor descriptor) {
		// any value fits the result of some event
	}

}
