// Stand-in for the API this library is written against: when an outboxed call runs: now, after a delay, by cron or every interval, under a task name.
package com.sap.cds.services.outbox;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class Schedule {

	public static final Schedule NOW = new Schedule(null, Duration.ZERO, null, null, false);

	private final String taskName;
	private final Duration after;
	private final String cron;
	private final Duration every;
	private final boolean canceled;

	private Schedule(String taskName, Duration after, String cron, Duration every, boolean canceled) {
		this.taskName = taskName;
		this.after = after;
		this.cron = cron;
		this.every = every;
		this.canceled = canceled;
	}

	public static Schedule create() {
		return NOW;
	}

	public Schedule taskName(String taskName) {
		return new Schedule(taskName, after, cron, every, canceled);
	}

	public Schedule after(Duration after) {
		return new Schedule(taskName, after, cron, every, canceled);
	}

	public Schedule cron(String cron) {
		return new Schedule(taskName, after, cron, every, canceled);
	}

	public Schedule every(Duration every) {
		return new Schedule(taskName, after, cron, every, canceled);
	}

	public Schedule cancel() {
		return new Schedule(taskName, after, cron, every, true);
	}

	public Optional<String> taskName() {
		return Optional.ofNullable(taskName);
	}

	public Duration after() {
		return after;
	}

	public Optional<String> cron() {
		return Optional.ofNullable(cron);
	}

	public Optional<Duration> every() {
		return Optional.ofNullable(every);
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** The stored form: task name, cron, and the durations in ISO-8601 form; absent parts are left out. */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		taskName().ifPresent(t -> map.put("taskName", t));
		map.put("after", after.toString());
		cron().ifPresent(c -> map.put("cron", c));
		every().ifPresent(e -> map.put("every", e.toString()));
		return map;
	}
}
