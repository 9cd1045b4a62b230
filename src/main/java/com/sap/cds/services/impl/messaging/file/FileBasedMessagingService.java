/*
 * Maps the queue operations of a messaging service onto one FileBasedMessagingBroker owned by this
 * instance. Subscriptions add topics to the broker, listeners are registered with it, and outgoing
 * messages are written through it. Because the broker is created in the constructor, an unusable
 * exchange file fails construction; stop() ends the broker.
 */
package com.sap.cds.services.impl.messaging.file;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.messaging.service.AbstractMessagingService;
import com.sap.cds.services.messaging.service.MessagingBrokerQueueListener;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Messaging between processes sharing one exchange file (the binding of the service; by default
 * "&lt;name&gt;.txt" in the temporary directory), through a {@link FileBasedMessagingBroker}.
 * Topics are the event names.
 */
public class FileBasedMessagingService extends AbstractMessagingService {

	public static final String FILE_KIND = "file-based-messaging";

	private final FileBasedMessagingBroker broker;

	public FileBasedMessagingService(CdsProperties.Messaging.MessagingServiceConfig serviceConfig, CdsRuntime runtime) {
		super(serviceConfig, runtime);
		String binding = serviceConfig.getBinding();
		// An empty binding falls back to the JVM temporary directory, so a service named "orders"
		// uses "<tmpdir>/orders.txt". A non-empty binding is used as the path as given.
		File file = StringUtils.isEmpty(binding) ? new File(System.getProperty("java.io.tmpdir"), getName() + ".txt") : new File(binding);
		try {
			this.broker = new FileBasedMessagingBroker(getName(), file, false);
		} catch (IOException e) {
			// The IOException is rethrown as an INVALID_MESSAGING_SERVICE error carrying the
			// service name, which aborts service creation.
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_MESSAGING_SERVICE, getName(), e);
		}
	}

	public void stop() {
		broker.stop();
	}

	@Override
	protected void createQueue(String name, Map<String, Object> properties) {
		// the exchange file is the only queue
	}

	@Override
	protected void createQueueSubscription(String queue, String topic) {
		// The queue name is ignored, because every subscription goes to the one broker.
		broker.subscribeTopic(topic);
	}

	@Override
	protected void registerQueueListener(String queue, MessagingBrokerQueueListener listener) {
		try {
			// A registration failure is wrapped the same way as a failure in the constructor.
			broker.registerListener(listener);
		} catch (IOException e) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_MESSAGING_SERVICE, getName(), e);
		}
	}

	@Override
	protected String toFullyQualifiedTopicName(String event, boolean inbound) {
		// The event name is used unchanged for both inbound and outbound traffic, so topics and
		// events match one to one.
		return event;
	}

	@Override
	protected void emitTopicMessage(String topic, TopicMessageEventContext messageEventContext) {
		broker.emitMessage(topic, messageEventContext);
	}
}
