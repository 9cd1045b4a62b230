// Stand-in for the API this library is written against: the context of one message of a topic, outbound or received.
package com.sap.cds.services.messaging;

import java.util.Map;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

/** The event is the topic, so any event name fits. */
@EventName("*")
public interface TopicMessageEventContext extends EventContext {

	static TopicMessageEventContext create(String topic) {
		return EventContext.create(topic, null).as(TopicMessageEventContext.class);
	}

	Boolean getIsInbound();

	void setIsInbound(boolean inbound);

	String getMessageId();

	void setMessageId(String messageId);

	Map<String, Object> getDataMap();

	void setDataMap(Map<String, Object> data);

	Map<String, Object> getHeadersMap();

	void setHeadersMap(Map<String, Object> headers);
}
