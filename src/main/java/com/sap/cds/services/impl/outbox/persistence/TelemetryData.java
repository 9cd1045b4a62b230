package com.sap.cds.services.impl.outbox.persistence;

import java.util.Collection;
import java.util.List;

import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;

/** Counts and statistics of an outbox, per tenant. */
public interface TelemetryData {

	/** Records nothing: the telemetry of an outbox that is not observable. */
	TelemetryData NOOP = new TelemetryData() {
	};

	default Collection<OutboxStatistics> getStatistics() {
		return List.of();
	}

	default void recordIncomingMessages(String tenant, long count) {
	}

	default void recordOutgoingMessages(String tenant, long count) {
	}

	default void recordProcessingFailure(String tenant, long count) {
	}

	/** Reads the cold and remaining entries and their storage times from the outbox table. */
	default void recordStatistics(CdsRuntime runtime, PersistenceService db, String tenant) {
	}
}
