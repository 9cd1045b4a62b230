/*
 * Pairs a message text or key with its format arguments, as MessagesImpl records for each message
 * it creates.
 */
package com.sap.cds.services.impl.messages;

import com.sap.cds.services.messages.MessageLookup;

public class MessageLookupImpl implements MessageLookup {

	private final String messageOrKey;
	private final Object[] args;

	public MessageLookupImpl(String messageOrKey, Object[] args) {
		this.messageOrKey = messageOrKey;
		// Null becomes an empty array, so getArgs never returns null.
		this.args = args == null ? new Object[0] : args;
	}

	@Override
	public String getMessageOrKey() {
		return messageOrKey;
	}

	@Override
	public Object[] getArgs() {
		return args;
	}
}
