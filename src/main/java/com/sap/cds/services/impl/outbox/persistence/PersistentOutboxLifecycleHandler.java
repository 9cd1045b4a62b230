/*
 * Reacts to the application prepared and stopped events. On start, each scheduler is started once,
 * even when outboxes share it, and then every persistent outbox is initialised. On stop, the
 * outboxes stop before their schedulers shut down. Both methods are synchronized, so a start and a
 * stop never interleave.
 */
package com.sap.cds.services.impl.outbox.persistence;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.sap.cds.services.application.ApplicationPreparedEventContext;
import com.sap.cds.services.application.ApplicationStoppedEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.runtime.CdsRuntime;

/** Starts the task schedulers and the collectors of the persistent outboxes when the application is prepared, and stops them. */
@ServiceName("ApplicationLifecycleService$Default")
public class PersistentOutboxLifecycleHandler implements EventHandler {

	/**
	 * Compares schedulers by identity, so a shared instance is counted once regardless of equals;
	 * the set also records which schedulers must be shut down.
	 */
	private final Set<TaskScheduler> started = Collections.newSetFromMap(new IdentityHashMap<>());

	@On
	protected synchronized void startOutboxes(ApplicationPreparedEventContext context) {
		CdsRuntime runtime = context.getCdsRuntime();
		// no collection when running as a command
		if (runtime.getEnvironment().getCdsProperties().getEnvironment().getCommand().isEnabled()) {
			return;
		}
		List<PersistentOutbox> outboxes = runtime.getServiceCatalog().getServices(PersistentOutbox.class).toList();
		// started::add both removes duplicates and records the scheduler, so a scheduler started
		// by an earlier prepared event is not started again.
		outboxes.stream().map(PersistentOutbox::getScheduler).filter(Objects::nonNull).filter(started::add).forEach(TaskScheduler::start);
		// Runs after the schedulers have started.
		outboxes.forEach(PersistentOutbox::init);
	}

	@On
	protected synchronized void stopOutboxes(ApplicationStoppedEventContext context) {
		context.getCdsRuntime().getServiceCatalog().getServices(PersistentOutbox.class).forEach(PersistentOutbox::stop);
		started.forEach(TaskScheduler::shutdown);
		// Clearing the set lets a later prepared event start the schedulers again.
		started.clear();
	}
}
