// Stand-in for the API this library is written against: the event a messaging service emits when a received message failed in its handlers.
package com.sap.cds.services.messaging;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.ServiceException;

@EventName(MessagingErrorEventContext.EVENT_MESSAGING_ERROR)
public interface MessagingErrorEventContext extends EventContext {

	String EVENT_MESSAGING_ERROR = "MESSAGING_ERROR";

	static MessagingErrorEventContext create() {
		return EventContext.create(MessagingErrorEventContext.class, null);
	}

	ServiceException getException();

	void setException(ServiceException exception);
}
