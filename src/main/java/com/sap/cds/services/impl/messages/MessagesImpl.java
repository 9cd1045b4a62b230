/*
 * Collects messages, each localized when it is created for the locale given to the constructor,
 * and lets callers stream them, filter them out or escalate them. Every severity method builds its
 * message the same way and appends it to a thread-safe queue kept in insertion order. throwIfError
 * turns the first error into a ServiceException, so collected errors become an exception only when
 * a caller asks.
 */
package com.sap.cds.services.impl.messages;

import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.messages.Message;
import com.sap.cds.services.messages.MessageLookup;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class MessagesImpl implements Messages {

	/**
	 * A concurrent queue lets messages be added, removed and streamed from several threads without
	 * external locking.
	 */
	private ConcurrentLinkedQueue<Message> messages = new ConcurrentLinkedQueue<>();
	private final CdsRuntime runtime;
	private final Locale locale;

	public MessagesImpl(CdsRuntime runtime, Locale locale) {
		this.runtime = runtime;
		this.locale = locale;
	}

	public Message info(String messageOrKey, Object... args) {
		Message message = createMessage(Message.Severity.INFO, messageOrKey, args);
		messages.add(message);
		return message;
	}

	public Message success(String messageOrKey, Object... args) {
		Message message = createMessage(Message.Severity.SUCCESS, messageOrKey, args);
		messages.add(message);
		return message;
	}

	public Message warn(String messageOrKey, Object... args) {
		Message message = createMessage(Message.Severity.WARNING, messageOrKey, args);
		messages.add(message);
		return message;
	}

	@Override
	public Message error(String messageOrKey, Object... args) {
		Message message = createMessage(Message.Severity.ERROR, messageOrKey, args);
		messages.add(message);
		return message;
	}

	private Message createMessage(Message.Severity severity, String messageOrKey, Object[] args) {
		// The localized text is fixed at this point, while the lookup keeps the raw key and
		// arguments that throwIfError passes on to the ServiceException.
		return new MessageImpl(severity, runtime.getLocalizedMessage(messageOrKey, args, locale), MessageLookup.create(messageOrKey, args));
	}

	@Override
	public void throwIfError() throws ServiceException {
		// Only the first error in insertion order is removed and thrown. For warn, error A, error
		// B, A is thrown and B stays queued for a later call. Without any error the call has no
		// effect.
		messages.stream()
		        .filter(m -> m.getSeverity().equals(Message.Severity.ERROR))
		        .findFirst()
		        .ifPresent(error -> {
			        messages.remove(error);
			        ErrorStatus status = new ErrorStatus() {

				        @Override
				        public String getCodeString() {
					        // Falls back to the HTTP status as text, giving "400" when the message
					        // has no code.
					        return error.getCode() != null ? error.getCode() : String.valueOf(getHttpStatus());
				        }

				        @Override
				        public int getHttpStatus() {
					        return ErrorStatuses.BAD_REQUEST.getHttpStatus();
				        }
			        };
			        MessageLookup messageLookup = error.getMessageLookup();
			        throw new ServiceException(status, messageLookup.getMessageOrKey(), messageLookup.getArgs())
			                .messageTarget(error.getTarget())
			                .additionalTargets(error.getAdditionalTargets())
			                .longTextUrl(error.getLongTextUrl())
			                .transition(error.isTransition());
		        });
	}

	@Override
	public Stream<Message> stream() {
		return messages.stream();
	}

	@Override
	public List<Message> removeIf(Predicate<Message> filter) {
		List<Message> removed = new ArrayList<>();

		// The iterator's remove lets matches leave the queue in one pass; removed messages are
		// returned in queue order.
		Iterator<Message> iterator = messages.iterator();
		while (iterator.hasNext()) {
			Message message = iterator.next();
			if (filter.test(message)) {
				iterator.remove();
				removed.add(message);
			}
		}

		return removed;
	}
}
