/*
 * Keeps per-tenant outbox statistics in memory and publishes them as OpenTelemetry metrics for one
 * outbox target. The record methods raise the message counters directly, while recordStatistics
 * queries the messages table as the tenant's system user to refresh the cold, remaining and
 * storage-time figures. The constructor registers one batch callback covering all eight metrics,
 * and the meter calls recordAll to report each tenant's values with tenant and target attributes.
 * Both paths lock the per-tenant statistics object, so a report never reads a half-written update.
 */
package com.sap.cds.services.impl.outbox.persistence;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.services.impl.model.DynamicModelProvider;
import com.sap.cds.services.impl.outbox.Messages_;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.OpenTelemetryUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for statistics collected in memory.
 */
final class TelemetryDataImpl implements TelemetryData {

    private static final Logger logger = LoggerFactory.getLogger(TelemetryDataImpl.class);

    /**
     * ConcurrentHashMap rejects null keys, so a null tenant is stored under this sentinel.
     */
    private static final Object NULL_TENANT = new Object();

    private static final String OUTBOX_INFO_INSTRUMENTATION_SCOPE = "com.sap.cds.outbox";

    private static record OutboxMetric(String name, Function<OutboxStatistics, Long> provider, String description, boolean isGauge) {
    }

    /**
     * The order here must match the observers list built in initializeOtel, because recordAll
     * pairs them by index. Five entries are gauges and three are counters.
     */
    private static final List<OutboxMetric> OUTBOX_METRICS = List.of(
            new OutboxMetric("com.sap.cds.outbox.coldEntries", OutboxStatistics::coldEntries,
                    "Number of entries that could not be delivered after repeated attempts and will not be retried anymore.", true),
            new OutboxMetric("com.sap.cds.outbox.remainingEntries", OutboxStatistics::remainingEntries,
                    "Number of entries which are pending for delivery.", true),
            new OutboxMetric("com.sap.cds.outbox.maxStorageTimeSeconds", OutboxStatistics::maxStorageTime,
                    "Maximum time in seconds an entry was residing in the outbox.", true),
            new OutboxMetric("com.sap.cds.outbox.medStorageTimeSeconds", OutboxStatistics::medianStorageTime,
                    "Median time in seconds of an entry stored in the outbox.", true),
            new OutboxMetric("com.sap.cds.outbox.minStorageTimeSeconds", OutboxStatistics::minStorageTime,
                    "Minimal time in seconds an entry was stored in the outbox.", true),
            new OutboxMetric("com.sap.cds.outbox.incomingMessages", OutboxStatistics::incomingMessages,
                    "Number of incoming messages of the outbox.", false),
            new OutboxMetric("com.sap.cds.outbox.outgoingMessages", OutboxStatistics::outgoingMessages,
                    "Number of outgoing messages of the outbox.", false),
            new OutboxMetric("com.sap.cds.outbox.processingFailures", OutboxStatistics::processingFailures,
                    "Number of failed message processing attempts by the outbox.", false));

    private final Map<Object, OutboxStatistics> statistics = new ConcurrentHashMap<>();

    /**
     * @see Meter#batchCallback(io.opentelemetry.api.metrics.BatchCallback, ObservableMeasurement, ObservableMeasurement...)
     */
    private final List<ObservableLongMeasurement> observers = new ArrayList<>();

    private final String outboxName;
    private final int maxAttempts;

    public TelemetryDataImpl(String outboxName, int maxAttempts) {
        this.outboxName = outboxName;
        this.maxAttempts = maxAttempts;
        initializeOtel();
    }

    @Override
    public Collection<OutboxStatistics> getStatistics() {
        return statistics.values();
    }

    @VisibleForTesting
    OutboxStatistics getStatistics(String tenant) {
        // The statistics object keeps the original tenant value, including null, even though the
        // map key may be the sentinel.
        return statistics.computeIfAbsent(tenant == null ? NULL_TENANT : tenant, t -> new OutboxStatistics(tenant));
    }

    @Override
    public void recordIncomingMessages(String tenant, long count) {
        getStatistics(tenant).increaseIncomingMessages(count);
    }

    @Override
    public void recordOutgoingMessages(String tenant, long count) {
        getStatistics(tenant).increaseOutgoingMessages(count);
    }

    @Override
    public void recordProcessingFailure(String tenant, long count) {
        getStatistics(tenant).increaseProcessingFailures(count);
    }

    @Override
    public void recordStatistics(CdsRuntime runtime, PersistenceService db, String tenant) {

        logger.debug("Collecting statistics for outbox '{}' and tenant '{}'", outboxName, tenant);

        // The queries run in a request context for the tenant's system user, so they read that
        // tenant's messages.
        runtime.requestContext()
                .featureToggles(DynamicModelProvider.STATIC_MODEL_ACCESS_FEATURE)
                .systemUser(tenant).run(req -> {
                    try {
                        // look for cold entries, those who were attempted too often
                        Select<?> selectCold = OutboxQueries.messagesQuery(runtime, this::selectColdQuery);

                        Result coldCountResult = db.run(selectCold);
                        // Entries whose attempts reached maxAttempts, which are no longer retried.
                        long coldCount = ((Number) coldCountResult.single().get("count_cold")).longValue();

                        // now the rest, aka hot entries which are good for processing
                        Select<?> selectRemaining = OutboxQueries.messagesQuery(runtime, this::selectRemainingQuery);

                        Row remainingRow = db.run(selectRemaining).single();
                        long remainingCount = ((Number) remainingRow.get("count_hot")).longValue();
                        // The columns labelled maxTimestamp and minTimestamp come from min and max
                        // in the query. The oldest entry gives the longest storage time, and the
                        // newest gives the shortest.
                        Instant maxTimestamp = (Instant) remainingRow.get("maxTimestamp");
                        Instant minTimestamp = (Instant) remainingRow.get("minTimestamp");

                        // Skipping remainingCount / 2 rows gives the middle entry. For example, 5
                        // remaining entries give index 2, the third oldest, and an empty table
                        // yields no row and a null median.
                        long medianIndex = remainingCount / 2;
                        Select<?> selectMedian = OutboxQueries.messagesQuery(runtime, s -> selectMedianQuery(s, medianIndex));
                        Instant medianTimestamp = db.run(selectMedian).first()
                                .map(row -> (Instant) row.get("medTimestamp")).orElse(null);

                        Instant now = Instant.now();

                        // derive all times
                        long maxStorageTimeSeconds = maxTimestamp != null ? Duration.between(maxTimestamp, now).toSeconds() : 0;
                        long medianStorageTimeSeconds = medianTimestamp != null ? Duration.between(medianTimestamp, now).toSeconds() : 0;
                        long minStorageTimeSeconds = minTimestamp != null ? Duration.between(minTimestamp, now).toSeconds() : 0;

                        OutboxStatistics stats = getStatistics(tenant);
                        // Locked so that recordAll never reports a mix of old and new values for
                        // this tenant.
                        synchronized (stats) {
                            stats.setRecordedAt(Instant.now());
                            stats.setColdEntries(coldCount);
                            stats.setRemainingEntries(remainingCount);
                            stats.setMaxStorageTime(maxStorageTimeSeconds);
                            stats.setMedianStorageTime(medianStorageTimeSeconds);
                            stats.setMinStorageTime(minStorageTimeSeconds);
                        }

                        logger.debug("Finished collecting outbox statistics for outbox '{}' and tenant '{}'", outboxName, tenant);

                    } catch (Exception e) {
                        logger.warn("Failed to collect statistics for outbox '{}' in tenant '{}'", outboxName, tenant, e);
                    }
                });
    }

    private Select<Messages_> selectColdQuery(Select<Messages_> select) {
        return select.columns(c -> CQL.count().as("count_cold"))
                .where(e -> e.target().eq(outboxName).and(e.attempts().ge(maxAttempts)));
    }

    private Select<Messages_> selectRemainingQuery(Select<Messages_> select) {
        return select.columns(c -> CQL.count().as("count_hot"), c -> CQL.min(c.timestamp()).as("maxTimestamp"),
                c -> CQL.max(c.timestamp()).as("minTimestamp"))
                .where(e -> e.target().eq(outboxName).and(e.attempts().lt(maxAttempts)));
    }

    private Select<Messages_> selectMedianQuery(Select<Messages_> select, long medianIndex) {
        return select.columns(c -> c.timestamp().as("medTimestamp"))
                .where(e -> e.target().eq(outboxName).and(e.attempts().lt(maxAttempts)))
                .orderBy(c -> c.timestamp().asc()).limit(1, medianIndex);
    }

    private void initializeOtel() {

        Meter meter = OpenTelemetryUtils.getMeter(OUTBOX_INFO_INSTRUMENTATION_SCOPE);

        OUTBOX_METRICS.forEach(info -> {
            if (info.isGauge()) {
                // Gauges report the latest snapshot, while counters report cumulative totals.
                observers.add(meter.gaugeBuilder(info.name()).setDescription(info.description()).ofLongs().buildObserver());
            } else {
                observers.add(meter.counterBuilder(info.name()).setDescription(info.description()).buildObserver());
            }
        });
        // batchCallback takes the first observer separately and the rest as varargs, so this
        // requires at least one metric.
        meter.batchCallback(this::recordAll, observers.get(0),
                observers.subList(1, observers.size()).toArray(new ObservableLongMeasurement[observers.size() - 1]));
    }

    private void recordAll() {

        logger.debug("Recording measurements for outbox '{}'", outboxName);

        List<String> measureLogs = new ArrayList<>(0);

        statistics.values().forEach(stats -> {
            synchronized (stats) {
                Attributes attr = getAttributes(stats);
                // Read before setReportedAt changes the reported time, so the flag reflects
                // whether new figures arrived since the previous report.
                boolean newMetricValues = stats.isRecordedSinceReported();
                stats.setReportedAt(Instant.now());

                // Index i addresses the same metric in OUTBOX_METRICS and in observers, because
                // both were filled in the same order.
                for (int i = 0; i < observers.size(); i++) {
                    OutboxMetric metric = OUTBOX_METRICS.get(i);
                    // Counters are reported on every callback; gauges are reported only after a
                    // fresh recordStatistics run.
                    if (!metric.isGauge || newMetricValues) {
                        long value = metric.provider().apply(stats);
                        // A value of -1 is not recorded for this tenant.
                        if (value != -1) {
                            observers.get(i).record(value, attr);
                            if (logger.isTraceEnabled()) {
                                measureLogs.add(String.format("%s(%s)=%d", metric.name(), stats.getTenant(), value));
                            }
                        }
                    }
                }
            }
        });
        if (logger.isTraceEnabled()) {
            logger.trace("Recorded measurements for outbox '{}': {}", outboxName, String.join(", ", measureLogs));
        }
    }

    private Attributes getAttributes(OutboxStatistics stats) {
        // Each measurement is labelled by tenant and outbox target, so the same metric name
        // separates tenants and outboxes.
        return Attributes.of(OpenTelemetryUtils.CDS_TENANT, stats.getTenant(), OpenTelemetryUtils.CDS_OUTBOX_TARGET, outboxName);
    }
}
