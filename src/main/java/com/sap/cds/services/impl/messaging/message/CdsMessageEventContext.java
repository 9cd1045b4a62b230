/*
 * Declares an event context that matches any event name. Getter and setter pairs expose a data map
 * plus message attributes: spec version, type, source, subject, id, content type, schema, passport
 * and time.
 */
package com.sap.cds.services.impl.messaging.message;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.time.Instant;
import java.util.Map;

@EventName("*")
public interface CdsMessageEventContext extends EventContext {

	/**
	 * Creates a context with no entity name and switches it to this interface through as().
	 */
	static CdsMessageEventContext create(String event) {
		return EventContext.create(event, null).as(CdsMessageEventContext.class);
	}

	Map<String, Object> getData();

	void setData(Map<String, Object> data);

	String getSpecVersion();

	void setSpecVersion(String specVersion);

	String getType();

	void setType(String type);

	String getSource();

	void setSource(String source);

	String getSubject();

	void setSubject(String subject);

	String getId();

	void setId(String id);

	String getDataContentType();

	void setDataContentType(String dataContentType);

	String getDataSchema();

	void setDataSchema(String dataSchema);

	String getSapPassport();

	void setSapPassport(String sapPassport);

	Instant getTime();

	void setTime(Instant time);

}
