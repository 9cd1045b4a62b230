// Stand-in for the API this library is written against: the event that an error response is sent: the exception and the response built from it.
package com.sap.cds.services.application;

import java.util.List;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.messages.Message;

@EventName(ApplicationLifecycleService.EVENT_ERROR_RESPONSE)
public interface ErrorResponseEventContext extends EventContext {

	static ErrorResponseEventContext create() {
		return EventContext.create(ErrorResponseEventContext.class, null);
	}

	ServiceException getException();

	void setException(ServiceException exception);

	ErrorResponse getResult();

	void setResult(ErrorResponse response);

	/** The HTTP status and messages of an error response. */
	interface ErrorResponse extends com.sap.cds.CdsData {

		static ErrorResponse create(int status, List<Message> messages) {
			ErrorResponse response = com.sap.cds.Struct.create(ErrorResponse.class);
			response.setHttpStatus(status);
			response.setMessages(messages);
			return response;
		}

		Integer getHttpStatus();

		void setHttpStatus(Integer status);

		List<Message> getMessages();

		void setMessages(List<Message> messages);
	}
}
