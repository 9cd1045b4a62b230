// Stand-in for the API this library is written against: a message text or key with its arguments.
package com.sap.cds.services.messages;

import com.sap.cds.services.CoreFactory;

public interface MessageLookup {

	static MessageLookup create(String messageOrKey, Object[] args) {
		return CoreFactory.INSTANCE.createMessageLookup(messageOrKey, args);
	}

	String getMessageOrKey();

	Object[] getArgs();
}
