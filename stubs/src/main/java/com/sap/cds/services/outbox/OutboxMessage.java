// Stand-in for the API this library is written against: a call stored in an outbox: event, entity and parameters.
package com.sap.cds.services.outbox;

import java.util.Map;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

public interface OutboxMessage extends CdsData {

	static OutboxMessage create() {
		return Struct.create(OutboxMessage.class);
	}

	String getEvent();

	void setEvent(String event);

	String getEntity();

	void setEntity(String entity);

	Map<String, Object> getParams();

	void setParams(Map<String, Object> params);

	StoredRequestContext getStoredRequestContext();

	void setStoredRequestContext(StoredRequestContext storedRequestContext);
}
