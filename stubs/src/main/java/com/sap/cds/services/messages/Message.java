// Stand-in for the API this library is written against: a message of a request, with severity, text, code and targets.
package com.sap.cds.services.messages;

import java.util.List;

import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.CoreFactory;
import com.sap.cds.services.ServiceException;

public interface Message {

	enum Severity {
		SUCCESS, INFO, WARNING, ERROR;

		/** 1 (success) to 4 (error), as OData numbers severities. */
		public int getNumericSeverity() {
			return ordinal() + 1;
		}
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

	default Message target(Path path, CdsElement element) {
		return target(MessageTarget.create(path, element));
	}

	Message additionalTargets(List<MessageTarget> targets);

	Message code(String code);

	Message longTextUrl(String url);

	Message transition(boolean transition);
}
