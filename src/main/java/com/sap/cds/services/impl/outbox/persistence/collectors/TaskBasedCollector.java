/*
 * Each tenant's collection runs as a task on a shared TaskScheduler, keyed by outbox name and
 * tenant, and executes on a fixed pool of two daemon threads that this collector owns. The start
 * method sets the running flag and then schedules the tenant-less collection. The schedule method
 * adds a task only while the collector runs, and skips the tenant when withEmptyCheck is set and
 * isEmpty reports true. A CollectTask calls collect and asks to run again after the delay that
 * collect returns. The stop method clears the flag before shutting the pool down, so a task that
 * finishes afterwards does not reschedule itself.
 */
package com.sap.cds.services.impl.outbox.persistence.collectors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.outbox.persistence.PersistentOutbox;
import com.sap.cds.services.impl.outbox.persistence.TaskScheduler;
import com.sap.cds.services.impl.outbox.persistence.TelemetryData;
import com.sap.cds.services.runtime.CdsRuntime;

/** Collects each tenant's messages in a task of the shared task scheduler, run on this outbox's threads. */
public class TaskBasedCollector extends OutboxCollector {

	private static final int THREADS = 2;

	private final TaskScheduler scheduler;
	private final ExecutorService executor;
	private volatile boolean running;

	public TaskBasedCollector(CdsRuntime runtime, PersistentOutbox outbox, CdsProperties.Outbox.OutboxServiceConfig config,
			String appVersion, TaskScheduler scheduler, TelemetryData telemetryData) {
		super(runtime, outbox, config, appVersion, telemetryData);
		this.scheduler = scheduler;
		AtomicInteger count = new AtomicInteger();
		// The shared counter numbers the threads 1 and 2 after the outbox name. Daemon threads do
		// not keep the JVM alive.
		this.executor = Executors.newFixedThreadPool(THREADS, r -> {
			Thread thread = new Thread(r, "cds-outbox-" + outbox.getName() + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}

	/** Starts with a collection of the messages left from before, of the tenant-less context. */
	@Override
	public void start() {
		running = true;
		schedule(null, 0, true, false);
	}

	@Override
	public void stop(long waitMillis) throws InterruptedException {
		running = false;
		executor.shutdown();
		executor.awaitTermination(waitMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public boolean isRunning() {
		return running && !executor.isShutdown();
	}

	@Override
	public void schedule(String tenant, long delay, boolean withEmptyCheck, boolean enforceDelay) {
		if (!isRunning() || withEmptyCheck && isEmpty(tenant)) {
			return;
		}
		// String concatenation turns a null tenant into the key suffix "null", so the tenant-less
		// collection gets one key of its own per outbox.
		scheduler.scheduleTask(outbox.getName() + "/" + tenant, new CollectTask(tenant), delay, executor, enforceDelay);
	}

	/** Runs again while messages are due later; may be moved earlier by a new schedule. */
	private class CollectTask implements TaskScheduler.Task {

		private final String tenant;

		CollectTask(String tenant) {
			this.tenant = tenant;
		}

		@Override
		public TaskScheduler.TaskSchedule run() {
			Long delay = collect(tenant);
			// A null delay from collect ends the task, and so does a collector that was stopped
			// meanwhile. Otherwise the task hands itself back to run again after the returned
			// delay.
			return delay == null || !running ? null : new TaskScheduler.TaskSchedule(this, delay, true);
		}

		@Override
		public boolean isReady() {
			// This becomes false as soon as stop has run.
			return running;
		}
	}
}
