// Stand-in for the API this library is written against: a message of a request, with severity, text, code and targets.
package com.sap.cds.services.messages;

import java.util.List;

import com.sap.cds.services.CoreFactory;
import com.sap.cds.services.ServiceException;

public interface Message {

	enum Severity {
		SUCCESS, INFO, WARNING, ERROR
	}

	static Message create(Severity severity, String text) {
		return CoreFactory.INSTANCE.createMessage(severity, text);
	}

	static Message create(String text, ServiceException exception) {
		return CoreFactory.INSTANCE.createMessage(text, exception);
	}

	static Message create(Severity severity, String text, Message message) {
		return CoreFactory.INSTANCE.createMessage(severity, text, message);
	}

	Severity getSeverity();

	String getMessage();

	String getCode();

	MessageTarget getTarget();

	List<MessageTarget> getAdditionalTargets();

	String getLongTextUrl();

	boolean isTransition();

	MessageLookup getMessageLookup();

	Message target(MessageTarget target);

	Message additionalTargets(List<MessageTarget> targets);

	Message code(String code);

	Message longTextUrl(String url);

	Message transition(boolean transition);
}
