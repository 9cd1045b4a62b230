// Stand-in for the API this library is written against: the exception of the service layer, with error status, message lookup and targets.
package com.sap.cds.services;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.slf4j.helpers.MessageFormatter;

import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.messages.MessageLookup;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.request.RequestContext;

public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected ErrorStatus errorStatus;
	private final MessageLookup messageLookup;
	private MessageTarget messageTarget;
	private List<MessageTarget> additionalTargets = List.of();
	private String longTextUrl;
	private boolean transition = true;

	public ServiceException(String message, Object... args) {
		this(ErrorStatuses.SERVER_ERROR, message, args);
	}

	public ServiceException(Throwable cause) {
		this(ErrorStatuses.SERVER_ERROR, cause == null ? null : cause.getMessage(), cause);
	}

	public ServiceException(ErrorStatus errorStatus, String message, Object... args) {
		super(format(message, args), MessageFormatter.getThrowableCandidate(args));
		this.errorStatus = errorStatus == null ? ErrorStatuses.SERVER_ERROR : errorStatus;
		this.messageLookup = MessageLookup.create(message, args);
	}

	private static String format(String message, Object[] args) {
		return message == null ? null : MessageFormatter.basicArrayFormat(message, args);
	}

	public ErrorStatus getErrorStatus() {
		return errorStatus;
	}

	public MessageLookup getMessageLookup() {
		return messageLookup;
	}

	/** The message without the context that subclasses may add. */
	public String getPlainMessage() {
		return super.getMessage();
	}

	@Override
	public String getLocalizedMessage() {
		Locale locale = RequestContext.isActive() ? RequestContext.getCurrent(null).getParameterInfo().getLocale() : null;
		return getLocalizedMessage(locale);
	}

	public String getLocalizedMessage(Locale locale) {
		return Utils.utils.getLocalizedMessage(getMessageLookup(), locale);
	}

	public MessageTarget getMessageTarget() {
		return messageTarget;
	}

	public List<MessageTarget> getAdditionalTargets() {
		return additionalTargets;
	}

	public String getLongTextUrl() {
		return longTextUrl;
	}

	public boolean isTransition() {
		return transition;
	}

	public ServiceException messageTarget(MessageTarget target) {
		this.messageTarget = target;
		return this;
	}

	public ServiceException messageTarget(String target) {
		return messageTarget(MessageTarget.create(target));
	}

	public ServiceException messageTarget(String parameter, Function<StructuredType<?>, Object> path) {
		return messageTarget(MessageTarget.create(parameter, path));
	}

	public <E extends StructuredType<E>> ServiceException messageTarget(String parameter, Class<E> type, Function<E, Object> path) {
		return messageTarget(MessageTarget.create(parameter, type, path));
	}

	public ServiceException messageTarget(Path path, CdsElement element) {
		return messageTarget(MessageTarget.create(path, element));
	}

	public ServiceException messageTarget(String parameter, CqnReference ref) {
		return messageTarget(MessageTarget.create(parameter, ref));
	}

	public ServiceException additionalTargets(List<MessageTarget> additionalTargets) {
		this.additionalTargets = additionalTargets == null ? List.of() : additionalTargets;
		return this;
	}

	public ServiceException longTextUrl(String longTextUrl) {
		this.longTextUrl = longTextUrl;
		return this;
	}

	public ServiceException transition(boolean transition) {
		this.transition = transition;
		return this;
	}

	/** Access to the running library's settings for subclasses. */
	protected static class Utils {

		private static final ServiceExceptionUtils utils = CoreFactory.INSTANCE.createServiceExceptionUtils();

		public static CdsProperties.Errors getErrorsProperties() {
			return utils.getErrorsProperties();
		}
	}
}
