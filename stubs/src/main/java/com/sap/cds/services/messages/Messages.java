// Stand-in for the API this library is written against: the messages collected during a request.
package com.sap.cds.services.messages;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.sap.cds.services.ServiceException;

public interface Messages {

	Message info(String messageOrKey, Object... args);

	Message success(String messageOrKey, Object... args);

	Message warn(String messageOrKey, Object... args);

	Message error(String messageOrKey, Object... args);

	void throwIfError() throws ServiceException;

	Stream<Message> stream();

	List<Message> removeIf(Predicate<Message> filter);
}
