/*
 * Holds one message's severity, text and lookup as fixed values. Target, extra targets, code,
 * long-text URL and the transition flag are set afterwards by chained setters, each of which
 * returns the same instance. The object is mutable and has no synchronization. Its string form
 * shows only the severity and the text.
 */
package com.sap.cds.services.impl.messages;

import com.sap.cds.services.messages.Message;
import com.sap.cds.services.messages.MessageLookup;
import com.sap.cds.services.messages.MessageTarget;

import java.util.List;

public class MessageImpl implements Message {

	private final Severity severity;
	private final String message;
	private final MessageLookup messageLookup;
	private MessageTarget target;
	/**
	 * Starts as an empty immutable list, so getAdditionalTargets never returns null.
	 */
	private List<MessageTarget> additionalTargets = List.of();
	private String code;
	private String longTextUrl;
	private boolean transition;

	public MessageImpl(Severity severity, String message) {
		// Builds the lookup from the message text with a null second argument, so this constructor
		// always supplies a lookup.
		this(severity, message, MessageLookup.create(message, null));
	}

	public MessageImpl(Severity severity, String message, MessageLookup messageLookup) {
		this.severity = severity;
		this.message = message;
		this.messageLookup = messageLookup;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public MessageTarget getTarget() {
		return target;
	}

	@Override
	public List<MessageTarget> getAdditionalTargets() {
		return additionalTargets;
	}

	@Override
	public String getLongTextUrl() {
		return longTextUrl;
	}

	@Override
	public boolean isTransition() {
		return transition;
	}

	@Override
	public MessageLookup getMessageLookup() {
		return messageLookup;
	}

	@Override
	public MessageImpl target(MessageTarget target) {
		this.target = target;
		return this;
	}

	@Override
	public MessageImpl additionalTargets(List<MessageTarget> targets) {
		// A null argument resets to the empty list. Any other list is stored by reference, so
		// later changes the caller makes to it show through.
		this.additionalTargets = targets == null ? List.of() : targets;
		return this;
	}

	@Override
	public MessageImpl code(String code) {
		this.code = code;
		return this;
	}

	@Override
	public MessageImpl longTextUrl(String url) {
		this.longTextUrl = url;
		return this;
	}

	@Override
	public MessageImpl transition(boolean transition) {
		this.transition = transition;
		return this;
	}

	@Override
	public String toString() {
		// The string form of the severity, then ": ", then the text; the code and targets are left
		// out.
		return severity + ": " + message;
	}
}
