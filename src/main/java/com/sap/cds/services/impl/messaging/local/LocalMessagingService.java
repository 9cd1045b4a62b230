/*
 * Delivers messages inside the same process instead of through a broker. The queue, subscription
 * and listener hooks of the base class do nothing, and topic names pass through unchanged.
 * Emitting to a topic that has a registered event hands the work to a thread pool, and the caller
 * blocks until it finishes. That task emits a copy as an inbound message under a privileged user
 * with a new random message id. A failure there is emitted as a messaging error event and then
 * reaches the caller as a ServiceException. Topics without a registered event are dropped with a
 * debug log.
 */
package com.sap.cds.services.impl.messaging.local;

import com.sap.cds.services.ServiceException;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.messaging.MessagingErrorEventContext;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.messaging.service.AbstractMessagingService;
import com.sap.cds.services.messaging.service.MessagingBrokerQueueListener;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMessagingService extends AbstractMessagingService {

    /**
     * Service kind
     */
    public static final String LOCAL_KIND = "local-messaging";
    private static final Logger logger = LoggerFactory.getLogger(LocalMessagingService.class);
    /**
     * Threads are created on demand and reused; because each emit waits on its own task, calls
     * only overlap when the callers themselves are concurrent.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public LocalMessagingService(CdsProperties.Messaging.MessagingServiceConfig serviceConfig,
            CdsRuntime runtime) {
        super(serviceConfig, runtime);
    }

    @Override
    public void init() {
        // do nothing
    }

    protected void removeQueue(String name) {
        // do nothing
    }

    protected void createQueue(String name, Map<String, Object> properties) {
        // do nothing
    }

    protected void createQueueSubscription(String queue, String topic) {
        // do nothing
    }

    protected void registerQueueListener(String queue, MessagingBrokerQueueListener listener) {
        // do nothing
    }

    /**
     * Identity mapping, so the topic checked against the queue is the event name itself in both
     * directions; for example "my.Event" stays "my.Event".
     */
    protected String toFullyQualifiedTopicName(String event, boolean inbound) {
        return event;
    }

    protected void emitTopicMessage(String topic,
            TopicMessageEventContext messageEventContext) {
        // The inherited queue decides delivery: only topics with a registered event are handed to
        // the executor.
        if (queue.hasEvent(topic)) {
            try {
                executor.submit(() -> {
                    // The handlers run on a pool thread, so a request context is opened there
                    // explicitly as a privileged user.
                    runtime.requestContext().privilegedUser().run(context -> {
                        try {

                            // A fresh context gives the inbound event its own id and inbound flag,
                            // while headers and data maps are taken over from the outbound
                            // context.
                            TopicMessageEventContext incoming = TopicMessageEventContext.create(topic);
                            incoming.setIsInbound(true);
                            incoming.setHeadersMap(messageEventContext.getHeadersMap());
                            incoming.setDataMap(messageEventContext.getDataMap());
                            incoming.setMessageId(UUID.randomUUID().toString());
                            emit(incoming);
                        } catch (Throwable th) { //NOSONAR
                            MessagingErrorEventContext errorContext = MessagingErrorEventContext.create();
                            ServiceException serviceException = th instanceof ServiceException ? (ServiceException) th
                                    : new ServiceException(th);
                            errorContext.setException(serviceException);
                            emit(errorContext);
                            // Rethrowing after the error event makes the task fail, so get()
                            // throws ExecutionException and the caller sees the failure as well.
                            throw th;
                        }
                    });

                }).get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the caller then returns without an error even
                // though delivery may not have finished.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // Unwraps the executor's wrapper so the ServiceException carries the throwable
                // raised during delivery.
                throw new ServiceException(e.getCause());
            }
        } else {
            logger.debug("Topic '{}' does not have any subscriptions. Message '{}' is discarded.", topic,
                    messageEventContext.getDataMap());
        }
    }

}
