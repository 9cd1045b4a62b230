package com.sap.cds.services.impl.outbox.persistence.collectors;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sap.cds.services.impl.outbox.persistence.PersistentOutbox;
import com.sap.cds.services.mt.TenantInfo;
import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinator to partition {@link PartitionCollector}.
 *
 * The coordinator will create as many collectors as defined in {@link #OUTBOX_MESSAGE_PARTITIONS},
 * once the tenants have been read for the first time, and run them on its scheduler.
 * Clients may notify the coordinator about new outbox messages by calling {@link #schedule(int)}.
 *
 */
public class PartitionCollectorCoordinator {

	public static final int OUTBOX_MESSAGE_PARTITIONS = 2;

	private static final Logger LOG = LoggerFactory.getLogger(PartitionCollectorCoordinator.class);

	private final CdsRuntime runtime;

	private final int partitions = OUTBOX_MESSAGE_PARTITIONS;
	/**
	 * Three threads equal the tenant refresh task plus one per partition (1 + 2). Daemon threads
	 * do not keep the JVM alive.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3,
			new ThreadFactoryBuilder().setDaemon(true).build());
	private final Map<Integer, PartitionCollector> collectors = new ConcurrentHashMap<>();

	private final TenantProviderService tenantService;
	/**
	 * Written by the refresh task and read by collectors through their supplier, so it must be
	 * volatile.
	 */
	private volatile List<TenantInfo> tenantsInfo;

	public PartitionCollectorCoordinator(CdsRuntime runtime) {
		this.runtime = runtime;
		this.tenantService = runtime.getServiceCatalog().getService(TenantProviderService.class,
				"TenantProviderService$Default");
		// Fetch tenants immediately in the background and refresh them as defined
		long tenantsInfoRefreshIntervalSeconds = runtime.getEnvironment().getCdsProperties().getOutbox()
				.getPersistent().getTenantsInfoRefreshInterval().getSeconds();
		// First run starts at once. A refresh interval of 0 seconds makes scheduleAtFixedRate
		// throw, so construction fails.
		scheduler.scheduleAtFixedRate(this::updateTenants, 0, tenantsInfoRefreshIntervalSeconds, TimeUnit.SECONDS);
	}

	private void updateTenants() {
		// Collectors are created only after the first successful read. Until then schedule() has
		// no effect.
		boolean initial = tenantsInfo == null;
		// Exceptions must not escape, because an uncaught one would cancel every later run of the
		// fixed-rate task.
		try {
			LOG.debug("Updating cached tenants for partition collectors");
			// Each refresh replaces the whole list, so readers never see a partially updated one.
			this.tenantsInfo = Collections.unmodifiableList(tenantService.readTenantsInfo());
			if (initial) {
				initCollectors();
			}
		} catch (Exception e) {
			// ignore and try again with the next refresh
			LOG.warn("Failed to update cached tenants for partition collectors", e);
		}
	}

	private void initCollectors() {
		LOG.info("Initializing collectors for {} partitions", partitions);
		PersistentOutbox outboxService = (PersistentOutbox) runtime.getServiceCatalog().getService(OutboxService.class,
				"OutboxService$Persistent");
		for (int p = 0; p < partitions; p++) {
			// The supplier returns the latest list on every call, so collectors pick up refreshed
			// tenants.
			PartitionCollector collector = new PartitionCollector(runtime, outboxService, () -> tenantsInfo, p);
			collectors.put(p, collector);
			scheduler.execute(collector);
		}
	}

	/**
	 * Schedules the collector of the given partition for processing.
	 *
	 * @param partition The partition number
	 */
	public void schedule(int partition) {
		// Partitions outside 0..1, or calls made before initialization, are ignored.
		PartitionCollector collector = collectors.get(partition);
		if (collector != null) {
			collector.unpause();
		}
	}

	/**
	 * Stops the scheduler, preventing any collectors from continuing their work.
	 * In-flight work may finish in undefined state.
	 */
	public void stop() {
		// Interrupts running collectors and cancels the periodic tenant refresh.
		scheduler.shutdownNow();
	}

}
