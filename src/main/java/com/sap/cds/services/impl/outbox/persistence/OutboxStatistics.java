/*
 * Holds per-tenant outbox figures in two groups. Counters only ever grow, through atomic adds,
 * while gauges are overwritten by the recorder. Volatile fields let another thread read the latest
 * written values without locks, but the gauges are not read together as one snapshot. recordedAt
 * and reportedAt together decide whether fresh values are waiting to be reported.
 */
package com.sap.cds.services.impl.outbox.persistence;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

/** Statistics of one tenant's part of an outbox: message counters and, once recorded, gauges (-1 before). */
public class OutboxStatistics {

	private final String tenant;
	/**
	 * Atomic counters let concurrent increments proceed without losing updates.
	 */
	private final AtomicLong incomingMessages = new AtomicLong();
	private final AtomicLong outgoingMessages = new AtomicLong();
	private final AtomicLong processingFailures = new AtomicLong();
	/**
	 * -1 means "not yet recorded" for every gauge, which keeps it distinct from a recorded zero.
	 */
	private volatile long coldEntries = -1;
	private volatile long remainingEntries = -1;
	private volatile long maxStorageTime = -1;
	private volatile long medianStorageTime = -1;
	private volatile long minStorageTime = -1;
	private volatile Instant recordedAt;
	private volatile Instant reportedAt;

	public OutboxStatistics(String tenant) {
		this.tenant = tenant;
	}

	public String getTenant() {
		return tenant;
	}

	public long incomingMessages() {
		return incomingMessages.get();
	}

	public long outgoingMessages() {
		return outgoingMessages.get();
	}

	public long processingFailures() {
		return processingFailures.get();
	}

	public long coldEntries() {
		return coldEntries;
	}

	public long remainingEntries() {
		return remainingEntries;
	}

	/** In seconds, like the other storage times. */
	public long maxStorageTime() {
		return maxStorageTime;
	}

	public long medianStorageTime() {
		return medianStorageTime;
	}

	public long minStorageTime() {
		return minStorageTime;
	}

	void increaseIncomingMessages(long count) {
		// Adds count in one atomic step.
		incomingMessages.addAndGet(count);
	}

	void increaseOutgoingMessages(long count) {
		outgoingMessages.addAndGet(count);
	}

	void increaseProcessingFailures(long count) {
		processingFailures.addAndGet(count);
	}

	void setColdEntries(long coldEntries) {
		this.coldEntries = coldEntries;
	}

	void setRemainingEntries(long remainingEntries) {
		this.remainingEntries = remainingEntries;
	}

	void setMaxStorageTime(long maxStorageTime) {
		this.maxStorageTime = maxStorageTime;
	}

	void setMedianStorageTime(long medianStorageTime) {
		this.medianStorageTime = medianStorageTime;
	}

	void setMinStorageTime(long minStorageTime) {
		this.minStorageTime = minStorageTime;
	}

	void setRecordedAt(Instant recordedAt) {
		this.recordedAt = recordedAt;
	}

	void setReportedAt(Instant reportedAt) {
		this.reportedAt = reportedAt;
	}

	/** True when values were recorded and not reported since. */
	boolean isRecordedSinceReported() {
		// For example, recordedAt 10:00:05 and reportedAt 10:00:00 gives true. Equal instants give
		// false because isAfter is strict, and a null recordedAt always gives false.
		return recordedAt != null && (reportedAt == null || recordedAt.isAfter(reportedAt));
	}
}
