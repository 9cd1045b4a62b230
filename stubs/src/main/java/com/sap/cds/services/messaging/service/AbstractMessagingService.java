// Stand-in for the API this library is written against: base of messaging services: subscriptions from the handlers, outbound topic messages, received messages to the handlers.
package com.sap.cds.services.messaging.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.messaging.MessagingErrorEventContext;
import com.sap.cds.services.messaging.MessagingService;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.runtime.CdsRuntime;

public abstract class AbstractMessagingService extends ServiceDelegator implements MessagingService {

	private static final Logger logger = LoggerFactory.getLogger(AbstractMessagingService.class);

	protected final CdsProperties.Messaging.MessagingServiceConfig serviceConfig;
	protected final CdsRuntime runtime;
	/** The queue of this service, subscribed to the events of its ON handlers. */
	protected final MessageQueue queue;
	private volatile boolean initialized;

	protected AbstractMessagingService(CdsProperties.Messaging.MessagingServiceConfig serviceConfig, CdsRuntime runtime) {
		super(serviceConfig.getName());
		this.serviceConfig = serviceConfig;
		this.runtime = runtime;
		this.queue = new MessageQueue(serviceConfig.getName());
		// First: an outbound topic message goes to the broker.
		delegatedService.on(new String[] { "*" }, new String[0], Integer.MIN_VALUE, context -> {
			if (Boolean.FALSE.equals(context.get("isInbound"))) {
				emitTopicMessage(toFullyQualifiedTopicName(context.getEvent(), false), context.as(TopicMessageEventContext.class));
				context.setCompleted();
			}
		});
		// Last before the reject handler: an error nobody handled is logged.
		delegatedService.on(new String[] { MessagingErrorEventContext.EVENT_MESSAGING_ERROR }, new String[0], Integer.MAX_VALUE - 1, context -> {
			logger.error("A received message could not be handled by service '{}'", getName(),
					context.as(MessagingErrorEventContext.class).getException());
			context.setCompleted();
		});
		// Also last: a received message that reached the ON handlers is complete.
		delegatedService.on(new String[] { "*" }, new String[0], Integer.MAX_VALUE - 1, context -> {
			if (Boolean.TRUE.equals(context.get("isInbound"))) {
				context.setCompleted();
			}
		});
	}

	/** Creates the queue, subscribes it to the topics of the registered ON handlers and listens to it. */
	public void init() {
		createQueue(queue.getName(), Map.of());
		queue.topics.keySet().forEach(topic -> createQueueSubscription(queue.getName(), topic));
		registerQueueListener(queue.getName(), this::receivedMessage);
		initialized = true;
	}

	@Override
	public void on(String[] events, String[] entities, int order, Handler handler) {
		for (String event : events) {
			if (event != null && !event.isEmpty() && !"*".equals(event) && !MessagingErrorEventContext.EVENT_MESSAGING_ERROR.equals(event)
					&& !queue.hasEvent(event)) {
				String topic = toFullyQualifiedTopicName(event, true);
				queue.topics.put(topic, event);
				if (initialized) {
					createQueueSubscription(queue.getName(), topic);
				}
			}
		}
		super.on(events, entities, order, handler);
	}

	@Override
	public void emit(String topic, Map<String, Object> data, Map<String, Object> headers) {
		TopicMessageEventContext context = TopicMessageEventContext.create(topic);
		context.setIsInbound(false);
		context.setMessageId(UUID.randomUUID().toString());
		context.setDataMap(data);
		context.setHeadersMap(headers);
		emit(context);
	}

	/** Emits a received message to the handlers of its event, as privileged user; a failure is emitted as error event and rethrown. */
	private void receivedMessage(MessagingBrokerQueueListener.MessageAccess message) {
		String event = queue.topics.getOrDefault(message.getBrokerTopic(), message.getBrokerTopic());
		runtime.requestContext().privilegedUser().run(requestContext -> {
			try {
				TopicMessageEventContext context = TopicMessageEventContext.create(event);
				context.setIsInbound(true);
				context.setMessageId(message.getId() != null ? message.getId() : UUID.randomUUID().toString());
				context.setDataMap(message.getDataMap());
				context.setHeadersMap(message.getHeadersMap());
				emit(context);
			} catch (RuntimeException e) {
				MessagingErrorEventContext errorContext = MessagingErrorEventContext.create();
				errorContext.setException(e instanceof ServiceException se ? se : new ServiceException(e));
				emit(errorContext);
				throw e;
			}
		});
		message.acknowledge();
	}

	protected abstract void createQueue(String name, Map<String, Object> properties);

	protected abstract void createQueueSubscription(String queue, String topic);

	protected abstract void registerQueueListener(String queue, MessagingBrokerQueueListener listener);

	/** The broker topic of an event, for subscribing (inbound) or sending. */
	protected abstract String toFullyQualifiedTopicName(String event, boolean inbound);

	protected abstract void emitTopicMessage(String topic, TopicMessageEventContext messageEventContext);

	/** A queue and its subscriptions: broker topic to event. */
	public static class MessageQueue {

		private final String name;
		private final Map<String, String> topics = new ConcurrentHashMap<>();

		MessageQueue(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean hasEvent(String event) {
			return topics.containsValue(event);
		}
	}
}
