// Stand-in for the API this library is written against: a service that sends messages to a broker topic and hands received ones to its handlers.
package com.sap.cds.services.messaging;

import java.util.Map;

import com.sap.cds.services.Service;

public interface MessagingService extends Service {

	/** Sends the data with the headers to the topic. */
	void emit(String topic, Map<String, Object> data, Map<String, Object> headers);
}
