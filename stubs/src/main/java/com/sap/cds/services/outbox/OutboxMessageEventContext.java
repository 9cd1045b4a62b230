// Stand-in for the API this library is written against: the event of an outbox: a message stored on the way out and published on the way in.
package com.sap.cds.services.outbox;

import java.time.Instant;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName("*")
public interface OutboxMessageEventContext extends EventContext {

	/** A new context is outbound: isInbound is false until set otherwise. */
	static OutboxMessageEventContext create(String event) {
		OutboxMessageEventContext context = EventContext.create(event, null).as(OutboxMessageEventContext.class);
		context.setIsInbound(false);
		return context;
	}

	OutboxMessage getMessage();

	void setMessage(OutboxMessage message);

	Schedule getSchedule();

	void setSchedule(Schedule schedule);

	Instant getTimestamp();

	void setTimestamp(Instant timestamp);

	Boolean getIsInbound();

	void setIsInbound(Boolean isInbound);
}
