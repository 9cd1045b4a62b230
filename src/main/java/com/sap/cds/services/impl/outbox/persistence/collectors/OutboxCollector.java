package com.sap.cds.services.impl.outbox.persistence.collectors;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Update;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.outbox.Messages;
import com.sap.cds.services.impl.outbox.Messages_;
import com.sap.cds.services.impl.outbox.persistence.OutboxQueries;
import com.sap.cds.services.impl.outbox.persistence.PersistentOutbox;
import com.sap.cds.services.impl.outbox.persistence.ScheduleUtils;
import com.sap.cds.services.impl.outbox.persistence.TelemetryData;
import com.sap.cds.services.outbox.OutboxMessage;
import com.sap.cds.services.outbox.Schedule;
import com.sap.cds.services.outbox.StoredRequestContext;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;

/**
 * Reads the due messages of an outbox, publishes them and deletes the delivered rows. A failed delivery
 * counts an attempt and is retried with a growing delay; after the maximum attempts the message stays cold.
 */
public abstract class OutboxCollector {

	private static final Logger LOG = LoggerFactory.getLogger(OutboxCollector.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Messages read per run; a full chunk makes the next run start at once. */
	static final int CHUNK_SIZE = 100;
	static final long RETRY_BASE_MILLIS = 500;
	static final long RETRY_MAX_MILLIS = Duration.ofMinutes(5).toMillis();
	/** Delay of the next run after a run failed as a whole (e.g. the database was not reachable). */
	static final long ERROR_DELAY_MILLIS = Duration.ofSeconds(30).toMillis();

	protected final CdsRuntime runtime;
	protected final PersistentOutbox outbox;
	protected final CdsProperties.Outbox.OutboxServiceConfig config;
	protected final String appVersion;
	protected final TelemetryData telemetryData;

	protected OutboxCollector(CdsRuntime runtime, PersistentOutbox outbox, CdsProperties.Outbox.OutboxServiceConfig config,
			String appVersion, TelemetryData telemetryData) {
		this.runtime = runtime;
		this.outbox = outbox;
		this.config = config;
		this.appVersion = appVersion;
		this.telemetryData = telemetryData;
	}

	public abstract void start();

	/** Stops collecting, waiting at most the given time for a running collection to end. */
	public abstract void stop(long waitMillis) throws InterruptedException;

	public abstract boolean isRunning();

	/**
	 * Plans a collection of the tenant's messages after the delay; with the empty check only if the outbox holds
	 * deliverable messages. A collection planned earlier is kept unless the delay is enforced.
	 */
	public abstract void schedule(String tenant, long delay, boolean withEmptyCheck, boolean enforceDelay);

	protected boolean isEmpty(String tenant) {
		return runtime.requestContext().systemUser(tenant).run(req -> {
			return outbox.isEmpty();
		});
	}

	/** Delivers the tenant's due messages; gives the delay until the next collection, or null when none is due. */
	protected Long collect(String tenant) {
		try {
			Long delay = runtime.requestContext().systemUser(tenant).run(req -> {
				return collectDue();
			});
			telemetryData.recordStatistics(runtime, outbox.getPersistenceService(), tenant);
			return delay;
		} catch (Exception e) {
			LOG.error("Failed to collect messages of outbox '{}' for tenant '{}'", outbox.getName(), tenant, e);
			return ERROR_DELAY_MILLIS;
		}
	}

	private Long collectDue() {
		PersistenceService db = outbox.getPersistenceService();
		Instant now = Instant.now();
		Result due = db.run(OutboxQueries.messagesQuery(runtime, s -> s.where(e -> hot(e).and(e.timestamp().le(now)))
				.orderBy(e -> e.timestamp().asc()).limit(CHUNK_SIZE)));
		long next = Long.MAX_VALUE;
		boolean attempted = false;
		for (Messages message : due.listOf(Messages.class)) {
			Instant retryAt = retryAt(message);
			if (retryAt.isAfter(now)) {
				next = Math.min(next, retryAt.toEpochMilli());
			} else {
				Instant again = process(db, message);
				attempted |= again != null;
				if (again != null && again != Instant.MAX) {
					next = Math.min(next, again.toEpochMilli());
				}
			}
		}
		if (attempted && due.rowCount() >= CHUNK_SIZE) {
			return 0L;
		}
		Row later = db.run(OutboxQueries.messagesQuery(runtime,
				s -> s.columns(c -> CQL.min(c.timestamp()).as("next")).where(e -> hot(e).and(e.timestamp().gt(now))))).single();
		if (later.get("next") instanceof Instant timestamp) {
			next = Math.min(next, timestamp.toEpochMilli());
		}
		return next == Long.MAX_VALUE ? null : Math.max(0, next - System.currentTimeMillis());
	}

	private Predicate hot(Messages_ e) {
		return e.target().eq(outbox.getName()).and(e.attempts().lt(config.getMaxAttempts()));
	}

	private static int attempts(Messages message) {
		return message.getAttempts() == null ? 0 : message.getAttempts();
	}

	/** The time of the next attempt: the message's timestamp, or after a failure the last attempt plus a delay doubling with each attempt. */
	private static Instant retryAt(Messages message) {
		int attempts = attempts(message);
		if (attempts == 0 || message.getLastAttemptTimestamp() == null) {
			return message.getTimestamp();
		}
		long delay = Math.min(RETRY_MAX_MILLIS, RETRY_BASE_MILLIS << Math.min(attempts - 1, 20));
		return message.getLastAttemptTimestamp().plusMillis(delay);
	}

	/**
	 * Publishes one message: a delivered one is deleted, or moved to its next execution when it recurs; a failed one
	 * counts an attempt. Gives the time of its retry, Instant.MAX when none is due, or null when the message was left
	 * for an application of a newer version.
	 */
	@SuppressWarnings("unchecked")
	private Instant process(PersistenceService db, Messages row) {
		Map<String, Object> data;
		try {
			data = MAPPER.readValue(row.getMsg(), new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			LOG.error("Outbox '{}' cannot read message '{}'; it is left cold", outbox.getName(), row.getId(), e);
			update(db, row.getId(), Map.of(Messages.ATTEMPTS, config.getMaxAttempts()));
			return Instant.MAX;
		}
		String version = (String) data.get(PersistentOutbox.ATTR_VERSION);
		if (version != null && appVersion != null && compareVersions(version, appVersion) > 0) {
			LOG.debug("Outbox '{}' leaves message '{}' of version '{}' to an application of that version", outbox.getName(), row.getId(),
					version);
			return null;
		}
		String event = (String) data.get(PersistentOutbox.ATTR_EVENT);
		Map<String, Object> messageData = (Map<String, Object>) data.get(PersistentOutbox.ATTR_MESSAGE);
		OutboxMessage message = Struct.access(messageData != null ? messageData : new HashMap<>()).as(OutboxMessage.class);
		Schedule schedule = toSchedule((Map<String, Object>) data.get(PersistentOutbox.ATTR_SCHEDULE));
		StoredRequestContext stored = message.getStoredRequestContext();
		String tenant = stored != null ? stored.getTenant() : null;
		try {
			outbox.publishStored(event, message, schedule, row.getTimestamp());
		} catch (Exception e) {
			int attempts = attempts(row) + 1;
			Instant now = Instant.now();
			row.setAttempts(attempts);
			row.setLastAttemptTimestamp(now);
			update(db, row.getId(), Map.of(Messages.ATTEMPTS, attempts, Messages.LAST_ATTEMPT_TIMESTAMP, now));
			telemetryData.recordProcessingFailure(tenant, 1);
			if (attempts >= config.getMaxAttempts()) {
				LOG.error("Outbox '{}' failed to publish message '{}' for '{}' {} times; it is left cold", outbox.getName(), row.getId(), event,
						attempts, e);
				return Instant.MAX;
			}
			LOG.warn("Outbox '{}' failed to publish message '{}' for '{}' (attempt {} of {})", outbox.getName(), row.getId(), event, attempts,
					config.getMaxAttempts(), e);
			return retryAt(row);
		}
		telemetryData.recordOutgoingMessages(tenant, 1);
		Instant next = schedule.cron().isPresent() || schedule.every().isPresent()
				? ScheduleUtils.getNextExecutionTime(row.getTimestamp(), schedule) : null;
		if (next != null) {
			Map<String, Object> values = new HashMap<>();
			values.put(Messages.TIMESTAMP, next);
			values.put(Messages.ATTEMPTS, 0);
			values.put(Messages.LAST_ATTEMPT_TIMESTAMP, null);
			update(db, row.getId(), values);
		} else {
			db.run(Delete.from(Messages_.class).where(e -> e.ID().eq(row.getId())));
		}
		return Instant.MAX;
	}

	private static void update(PersistenceService db, String id, Map<String, Object> values) {
		db.run(Update.entity(Messages_.class).data(values).where(e -> e.ID().eq(id)));
	}

	/** The schedule stored with a message (see Schedule.toMap). */
	static Schedule toSchedule(Map<String, Object> data) {
		Schedule schedule = Schedule.create();
		if (data == null) {
			return schedule;
		}
		if (data.get("taskName") instanceof String taskName) {
			schedule = schedule.taskName(taskName);
		}
		if (data.get("after") instanceof String after) {
			schedule = schedule.after(Duration.parse(after));
		}
		if (data.get("cron") instanceof String cron) {
			schedule = schedule.cron(cron);
		}
		if (data.get("every") instanceof String every) {
			schedule = schedule.every(Duration.parse(every));
		}
		return schedule;
	}

	/** Compares dot-separated versions, numeric parts as numbers. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("[.-]");
		String[] y = b.split("[.-]");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int r = p.matches("\\d{1,18}") && q.matches("\\d{1,18}") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (r != 0) {
				return r;
			}
		}
		return 0;
	}
}
