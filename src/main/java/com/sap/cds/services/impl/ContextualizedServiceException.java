/*
 * Wraps a cause together with the event context in which it arose and the contexts it later passed
 * through, which via records. Almost every ServiceException accessor is answered by getNearest. It
 * walks the cause chain, skips other wrappers of this type and returns the first non-null value
 * the given extractor yields, so stacked wrappers report the details of the underlying exception.
 * getMessage adds the error context's service, event and entity to that text. collectEventContexts
 * flattens nested wrappers into one list ordered from innermost to outermost.
 */
package com.sap.cds.services.impl;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.impl.utils.DeveloperModeUtils;
import com.sap.cds.services.messages.MessageLookup;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * A service exception wrapper intended to collect the cds context, errors occurred from.
 */
public class ContextualizedServiceException extends ServiceException {

	private static final long serialVersionUID = 1L;

	private final EventContext errorContext;

	private final List<EventContext> viaList = new ArrayList<>();

	public ContextualizedServiceException(EventContext context, Throwable cause) {
		// The message is null because getMessage builds it on demand from the causes and the error
		// context.
		super(null, cause);
		this.errorContext = context;
	}

	public void via(EventContext context) {
		// Kept in call order; collectEventContexts lists these after this wrapper's own error
		// context.
		viaList.add(context);
	}

	@Override
	public String getMessage() {
		StringBuilder builder = new StringBuilder();
		// For example, with a chain of this wrapper, another wrapper and then an exception with
		// text "x", the inner wrapper is skipped and "x" is used.
		String nearestMessage = getNearest(t -> t.getMessage());
		builder.append(nearestMessage == null ? "<no message>" : nearestMessage);
		if (errorContext != null) {
			Service service = errorContext.getService();
			String event = errorContext.getEvent();
			CdsEntity entity = errorContext.getTarget();
			builder.append(" (service '").append(service == null ? "<no service>" : service.getName()).append("', ");
			builder.append("event '").append(event == null ? "<no event>" : event).append("', ");
			builder.append("entity '").append(entity == null ? "<no entity>" : entity.getQualifiedName()).append("')");
		}

		// Developer details are appended only when extended error output is configured.
		if (Utils.getErrorsProperties().isExtended()) {
			DeveloperModeUtils.extendMessage(builder, this);
		}

		return builder.toString();
	}

	@Override
	public String getLocalizedMessage(Locale locale) {
		return getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getLocalizedMessage(locale);
			} else if (t.getLocalizedMessage() != null) {
				// A non-ServiceException cause's text is exposed only when stack messages are
				// enabled; otherwise the generic server-error text in the given locale is returned
				// in its place.
				boolean stackMessages = Utils.getErrorsProperties().getStackMessages().isEnabled();
				if (!stackMessages) {
					return new ErrorStatusException(ErrorStatuses.SERVER_ERROR).getLocalizedMessage(locale);
				} else {
					return t.getLocalizedMessage();
				}
			}
			return null;
		});
	}

	@Override
	public String getPlainMessage() {
		return getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getPlainMessage();
			} else {
				return t.getMessage();
			}
		});
	}

	@Override
	public ErrorStatus getErrorStatus() {
		ErrorStatus theErrorStatus = getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getErrorStatus();
			}
			return null;
		});
		// With no ServiceException in the chain, or none reporting a status, the result falls back
		// to SERVER_ERROR.
		return theErrorStatus == null ? ErrorStatuses.SERVER_ERROR : theErrorStatus;
	}

	@Override
	public MessageLookup getMessageLookup() {
		return getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getMessageLookup();
			} else {
				// getPlainMessage starts again at the top of the chain rather than at this cause.
				return MessageLookup.create(getPlainMessage(), null);
			}
		});
	}

	@Override
	public String getLongTextUrl() {
		return getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getLongTextUrl();
			}
			return null;
		});
	}

	@Override
	public MessageTarget getMessageTarget() {
		return getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getMessageTarget();
			}
			return null;
		});
	}

	@Override
	public List<MessageTarget> getAdditionalTargets() {
		return getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getAdditionalTargets();
			}
			return List.of();
		});
	}

	@Override
	public ServiceException additionalTargets(List<MessageTarget> additionalTargets) {
		// The extractor always returns null, so the walk never stops early and every non-wrapper
		// ServiceException in the chain receives the targets.
		getNearest(t -> {
			if (t instanceof ServiceException) {
				((ServiceException) t).additionalTargets(additionalTargets);
			}
			return null;
		});
		return this;
	}

	@Override
	public ServiceException messageTarget(MessageTarget target) {
		// As with additionalTargets, the walk runs to the end of the chain, so every non-wrapper
		// ServiceException gets the target.
		getNearest(t -> {
			if (t instanceof ServiceException) {
				((ServiceException) t).messageTarget(target);
			}
			return null;
		});
		return this;
	}

	@Override
	public boolean isTransition() {
		// The first non-wrapper cause decides: a ServiceException gives its own flag, and any
		// other throwable gives true.
		return getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).isTransition();
			}
			return true;
		});
	}

	public EventContext getErrorContext() {
		return errorContext;
	}

	public List<EventContext> getViaList() {
		// The live list is returned, so additions made through it show up in collectEventContexts.
		return viaList;
	}

	/**
	 * Collect list of event contexts.
	 * @return list of event contexts
	 */
	protected List<EventContext> collectEventContexts() {
		ContextualizedServiceException previous = null;

		Throwable cause = getCause();
		// Stops at the first wrapper of this type in the cause chain; deeper wrappers are reached
		// through that wrapper's own recursive call.
		while (previous == null && cause != null) {
			if (cause instanceof ContextualizedServiceException) {
				previous = (ContextualizedServiceException) cause;
			}
			cause = cause.getCause();
		}

		List<EventContext> result = new ArrayList<>();

		if (previous != null) {
			result.addAll(previous.collectEventContexts());
		}

		// Example: an outer wrapper with context B and via list [V], whose chain holds an inner
		// wrapper with context A, yields [A, B, V]; a null error context is added as is.
		result.add(errorContext);
		result.addAll(viaList);

		return result;
	}

	/**
	 * Get the nearest value in the cause chain, skipping contextualized exceptions, extracted by given provider.
	 * @param provider extracts the value from a throwable, or returns null to continue with the next cause
	 * @return throwable value extracted by the provider
	 */
	private <T> T getNearest(Function<Throwable, T> provider) {
		T value = null;
		Throwable cause = getCause();
		// The loop ends at the first non-null value, so an extractor returning null moves on to
		// the next cause; with no match the result is null.
		while (value == null && cause != null) {
			if (!(cause instanceof ContextualizedServiceException)) {
				value = provider.apply(cause);
			}
			cause = cause.getCause();
		}
		return value;
	}

}
