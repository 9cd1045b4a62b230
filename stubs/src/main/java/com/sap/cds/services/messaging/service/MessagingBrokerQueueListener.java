// Stand-in for the API this library is written against: receives the messages a broker delivers from a queue.
package com.sap.cds.services.messaging.service;

import java.util.Map;

public interface MessagingBrokerQueueListener {

	void receivedMessage(MessageAccess message);

	/** One delivered message: its broker topic, data and headers. */
	interface MessageAccess {

		String getId();

		String getBrokerTopic();

		Map<String, Object> getDataMap();

		Map<String, Object> getHeadersMap();

		void acknowledge();
	}
}
