package com.sap.cds.services.impl.outbox;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetListener;
import com.sap.cds.services.impl.outbox.persistence.ScheduleUtils;
import com.sap.cds.services.outbox.OutboxMessage;
import com.sap.cds.services.outbox.OutboxMessageEventContext;
import com.sap.cds.services.outbox.Schedule;
import com.sap.cds.services.runtime.CdsRuntime;

/**
 * Keeps messages in memory and publishes them once the change set that submitted them has completed.
 * Delivery runs on one background thread, in submission order, at the message's timestamp.
 */
public class InMemoryOutbox extends AbstractOutboxService {

	public static final String DEFAULT_NAME = "OutboxService$InMemory";

	private static final Logger logger = LoggerFactory.getLogger(InMemoryOutbox.class);

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "cds-inmemory-outbox");
		thread.setDaemon(true);
		return thread;
	});

	/** Pending messages of named tasks, so a later message of the same name replaces or cancels them. */
	private final Map<String, Future<?>> tasks = new ConcurrentHashMap<>();

	public InMemoryOutbox(String name, CdsRuntime runtime) {
		super(name, runtime);
	}

	@Override
	protected void submit(OutboxMessageEventContext context) {
		String event = context.getEvent();
		OutboxMessage message = context.getMessage();
		Schedule schedule = context.getSchedule();
		Instant timestamp = context.getTimestamp();
		ChangeSetContext.getCurrent().register(new ChangeSetListener() {
			@Override
			public void afterClose(boolean completed) {
				// a cancelled change set drops the message
				if (completed) {
					schedule(event, message, schedule, timestamp);
				}
			}
		});
	}

	private synchronized void schedule(String event, OutboxMessage message, Schedule schedule, Instant timestamp) {
		String task = schedule.taskName().orElse(null);
		if (schedule.isCanceled()) {
			Future<?> pending = task == null ? null : tasks.remove(task);
			if (pending != null) {
				pending.cancel(false);
			}
			return;
		}
		if (executor.isShutdown()) {
			logger.warn("Outbox '{}' is stopped: message for '{}' is dropped", getName(), event);
			return;
		}
		long delay = Math.max(0, Duration.between(Instant.now(), timestamp).toMillis());
		Future<?> future = executor.schedule(() -> {
			if (task != null) {
				tasks.remove(task);
			}
			deliver(event, message, timestamp);
			// recurring schedules are planned again for their next execution
			Instant next = schedule.cron().isPresent() || schedule.every().isPresent()
					? ScheduleUtils.getNextExecutionTime(timestamp, schedule) : null;
			if (next != null) {
				schedule(event, message, schedule, next);
			}
		}, delay, TimeUnit.MILLISECONDS);
		Future<?> previous = task == null ? null : tasks.put(task, future);
		if (previous != null) {
			previous.cancel(false);
		}
	}

	/** Publishes the message; a failure is logged, not retried. */
	private void deliver(String event, OutboxMessage message, Instant timestamp) {
		try {
			publishStored(event, message, null, timestamp);
		} catch (Exception e) {
			logger.error("Outbox '{}' failed to publish message for '{}'", getName(), event, e);
		}
	}

	/** Stops delivery: pending messages are dropped. */
	public void stop() {
		executor.shutdownNow();
		tasks.clear();
	}
}
