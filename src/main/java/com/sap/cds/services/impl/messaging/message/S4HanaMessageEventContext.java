/*
 * Declares an event context that matches any event name. It carries event time, CloudEvents
 * version, schema URL, content type, source, event type, event id and a data map.
 */
package com.sap.cds.services.impl.messaging.message;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

@EventName("*")
public interface S4HanaMessageEventContext extends EventContext {

	/**
	 * Arguments come entity first, while EventContext.create takes the event first.
	 */
	static S4HanaMessageEventContext create(String entity, String event) {
		return EventContext.create(event, entity).as(S4HanaMessageEventContext.class);
	}

	/**
	 * The boxed Long getter can return null, but the primitive-long setter cannot set null back.
	 */
	Long getEventTime();

	void setEventTime(long eventTime);

	public String getCloudEventsVersion();
	
	public void setCloudEventsVersion(String cloudEventsVersion);
	
	public String getSchemaURL();
	
	public void setSchemaURL(String schemaURL);
	
	public String getContentType();
	
	public void setContentType(String contentType);
	
	public String getSource();
	
	public void setSource(String source);
	
	public String getEventType();
	
	public void setEventType(String eventType);
	
	public String getEventID();
	
	public void setEventID(String eventID);
	
	public Map<String, Object> getData();
	
	public void setData(Map<String, Object> data);
}
