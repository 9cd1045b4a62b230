/*
 * Typed access to rows of cds.outbox.Messages, backed by the implementation that Struct.create
 * generates. The constants give the element names that update maps and queries use as strings.
 */
package com.sap.cds.services.impl.outbox;

import java.time.Instant;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;
import com.sap.cds.ql.CdsName;

/** A row of entity cds.outbox.Messages: a stored outbox message. */
public interface Messages extends CdsData {

	String ID = "ID";
	String TIMESTAMP = "timestamp";
	String ATTEMPTS = "attempts";
	String LAST_ATTEMPT_TIMESTAMP = "lastAttemptTimestamp";

	static Messages create() {
		return Struct.create(Messages.class);
	}

	/**
	 * Binds the accessor explicitly to the element named by ID, the same constant that Messages_
	 * uses.
	 */
	@CdsName(ID)
	String getId();

	@CdsName(ID)
	void setId(String id);

	void setTarget(String target);

	String getMsg();

	void setMsg(String msg);

	Instant getTimestamp();

	void setTimestamp(Instant timestamp);

	void setAppid(String appid);

	Integer getAttempts();

	void setAttempts(Integer attempts);

	void setTask(String task);

	Instant getLastAttemptTimestamp();

	void setLastAttemptTimestamp(Instant lastAttemptTimestamp);
}
