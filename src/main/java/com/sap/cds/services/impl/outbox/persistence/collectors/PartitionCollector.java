package com.sap.cds.services.impl.outbox.persistence.collectors;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.outbox.persistence.PersistentOutbox;
import com.sap.cds.services.impl.outbox.persistence.TelemetryData;
import com.sap.cds.services.runtime.CdsRuntime;

/**
 * Collects on its own thread, walking the tenants of the supplier (and those scheduled) in one run; runs again when
 * the next message is due, when scheduled, and at the latest after the poll interval.
 */
public class PartitionCollector extends OutboxCollector {

	static final long POLL_INTERVAL_MILLIS = Duration.ofSeconds(30).toMillis();

	private final Supplier<List<String>> tenantSupplier;
	/** The tenants scheduled so far: walked with those of the supplier. */
	private final Set<String> scheduledTenants = new LinkedHashSet<>();
	private final ScheduledExecutorService executor;
	private volatile boolean running;
	private ScheduledFuture<?> next;
	private long nextAt;

	public PartitionCollector(CdsRuntime runtime, PersistentOutbox outbox, CdsProperties.Outbox.OutboxServiceConfig config,
			String appVersion, Supplier<List<String>> tenantSupplier, TelemetryData telemetryData) {
		super(runtime, outbox, config, appVersion, telemetryData);
		this.tenantSupplier = tenantSupplier;
		this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "cds-outbox-" + outbox.getName());
			thread.setDaemon(true);
			return thread;
		});
	}

	@Override
	public void start() {
		running = true;
		plan(0, false);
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
		synchronized (this) {
			scheduledTenants.add(tenant);
		}
		plan(delay, enforceDelay);
	}

	/** Plans the next run; an earlier planned run is kept unless the delay is enforced. */
	private synchronized void plan(long delay, boolean enforceDelay) {
		long at = System.currentTimeMillis() + delay;
		if (next != null && !next.isDone()) {
			if (!enforceDelay && nextAt <= at) {
				return;
			}
			next.cancel(false);
		}
		if (isRunning()) {
			nextAt = at;
			next = executor.schedule(this::run, delay, TimeUnit.MILLISECONDS);
		}
	}

	private void run() {
		Set<String> tenants;
		synchronized (this) {
			next = null;
			tenants = new LinkedHashSet<>(tenantSupplier.get());
			tenants.addAll(scheduledTenants);
		}
		long delay = POLL_INTERVAL_MILLIS;
		for (String tenant : tenants) {
			if (!running) {
				return;
			}
			Long d = collect(tenant);
			if (d != null) {
				delay = Math.min(delay, d);
			}
		}
		plan(delay, false);
	}
}
