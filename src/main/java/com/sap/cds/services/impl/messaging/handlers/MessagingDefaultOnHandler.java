/*
 * Handles send events for messaging services by emitting their payloads to the service's broker.
 * Plain send events pass their topic and message straight through. CDS send events are resolved
 * into one or more topics from the service configuration, serialized once according to the
 * configured message type, and emitted to each topic. Both paths require the event's service to be
 * a MessagingServiceSPI and mark the context completed afterwards.
 */
package com.sap.cds.services.impl.messaging.handlers;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.messaging.MessageTopic;
import com.sap.cds.services.messaging.SendCdsMessageEventContext;
import com.sap.cds.services.messaging.SendMessageEventContext;
import com.sap.cds.services.messaging.message.MessageType;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.messaging.MessagingServiceSPI;
import com.sap.cds.services.utils.messaging.message.CdsMessage;
import com.sap.cds.services.utils.messaging.message.S4HanaMessage;
import com.sap.cds.services.utils.messaging.registry.MessageQueueRegistry;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link On} handlers of the messaging services, emitting the messages to the broker of
 * the messaging service.
 */
@ServiceName(value = "*", type = MessagingServiceSPI.class)
public class MessagingDefaultOnHandler implements EventHandler {

	private static final Logger logger = LoggerFactory.getLogger(MessagingDefaultOnHandler.class);

	/**
	 * Shared by all instances and set up once in the static block, so null-valued properties are
	 * left out of every JSON message.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	@On
	@HandlerOrder(11000)
	public void sendMessageEvent(SendMessageEventContext context) {

		// The service check runs before send, so an invalid service throws before anything is
		// emitted and the context is not completed.
		send(context.getTopic(), context.getMessage(), checkMessagingService(context));
		context.setCompleted();
	}

	@On
	@HandlerOrder(11000)
	public void sendCdsMessageEvent(SendCdsMessageEventContext context) {

		// Topics are derived from the event name, so a missing or empty name is rejected before
		// any configuration is read.
		if (StringUtils.isEmpty(context.getEventName())) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_NAME_REQUIRED);
		}

		CdsProperties.Service config = Properties.getCds().getService(context.getServiceName());

		// Whether this namespace is empty decides below if the messaging service's own namespace
		// is prefixed to each topic.
		String topicNameSpace = MessageQueueRegistry.determineNamespace(config);
		Set<MessageTopic> topics = MessageQueueRegistry.getEventTopics(context.getServiceName(), config,
				context.getEntityName(), context.getEventName(),
				topicNameSpace);

		// If the model has no service of that name, null is passed on to the message type lookup.
		CdsService service = context.getModel().findService(context.getServiceName()).orElse(null);

		final String message;
		MessageType messagingType = MessageQueueRegistry.determineMessagingType(service, config);
		// The payload is built once before the topic loop, so every topic receives the same
		// string.
		switch (messagingType) {
		case JSON:
			message = toJson(context.getData());
			break;
		case S4HANA:
			message = toJson(S4HanaMessage.create(context.getEventName(), context.getData()));
			break;
		case CDS:
			message = toJson(CdsMessage.create(context.getServiceName(), context.getEventName(), context.getData()));
			break;
		case STRING:
			// For example, data {"string": "hi"} yields "hi", and data without that key yields an
			// empty message.
			message = context.getData().containsKey("string") ? (String) context.getData().get("string") : "";
			break;
		default:
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_MESSAGE_TYPE, messagingType.getType());
		}

		// TODO can we batch this?
		topics.forEach(topic -> {
			MessagingServiceSPI messagingService = checkMessagingService(context);
			// when namespace was configured by user or programmatically take exactly what
			// the user asked for
			String topicName = (StringUtils.isEmpty(topicNameSpace) ? messagingService.getNamespace() : "")
					+ topic.getName();
			send(topicName, message, messagingService);
		});

		context.setCompleted();
	}

	/**
	 * A disconnected service drops the message with only a debug log, so callers still complete
	 * the event.
	 */
	private void send(String topic, String message, MessagingServiceSPI service) {
		if (service.isConnected()) {
			service.emitTopicMessage(topic, message);
			logger.debug("Emitted {} chars to the {} broker.", message.length(), service.getName());
		} else {
			logger.debug("The service '{}' is not connected its broker!", service.getName());
		}
	}

	private MessagingServiceSPI checkMessagingService(EventContext context) {
		if (context.getService() == null || !(context.getService() instanceof MessagingServiceSPI)) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_MESSAGING_SERVICE,
					context.getEvent());
		}
		return (MessagingServiceSPI) context.getService();
	}

	private String toJson(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// Serialization failures surface as a server error status that wraps the Jackson
			// exception.
			throw new ErrorStatusException(ErrorStatuses.SERVER_ERROR, e);
		}
	}
}
