/*
 * Runs draft garbage collection on a background timer for the application's lifecycle. When the
 * application is prepared, it schedules DraftUtils.gcDraftsOfAllServicesAndTenants at the
 * configured interval, unless command mode is on or draft GC is disabled. When the application
 * stops, it cancels the timer. The timer field is shared by both handlers, and null means no
 * collection is scheduled.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.services.application.ApplicationPreparedEventContext;
import com.sap.cds.services.application.ApplicationStoppedEventContext;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.DraftUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("ApplicationLifecycleService$Default")
public class DraftGCTimerInitializer implements EventHandler {
	private static final Logger log = LoggerFactory.getLogger(DraftGCTimerInitializer.class);

	private final CdsRuntime runtime;

	/**
	 * Null whenever no collection is scheduled; this keeps a repeated prepared event from starting
	 * a second timer.
	 */
	private Timer timer;

	public DraftGCTimerInitializer(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@On
	protected void initializeGC(ApplicationPreparedEventContext context) {
		if (runtime.getEnvironment().getCdsProperties().getEnvironment().getCommand().isEnabled()) {
			return; // no garbage collection when running in command mode
		}

		CdsProperties.Drafts.GC gcConfig = runtime.getEnvironment().getCdsProperties().getDrafts().getGc();

		if (gcConfig.isEnabled() && this.timer == null) {
			// The daemon flag keeps the timer thread from holding the JVM open at shutdown.
			this.timer = new Timer("Draft GC Timer", true);
			long gcInterval = gcConfig.getInterval().toMillis();
			// The first run falls at a random point in [0, interval), so with a 6-hour interval it
			// can start anywhere in the first 6 hours and then repeats every 6 hours. A zero or
			// negative interval makes nextLong throw.
			long firstExecutionTime = ThreadLocalRandom.current().nextLong(gcInterval);
			this.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						DraftUtils.gcDraftsOfAllServicesAndTenants(runtime);
					} catch (Throwable t) {
						log.error("Failed to gc drafts", t);
					}
				}
			}, firstExecutionTime, gcInterval);
		}
	}

	@On
	protected void stopGC(ApplicationStoppedEventContext context) {
		if (this.timer != null) {
			this.timer.cancel();
			// Clearing the field lets a later prepared event create a fresh timer.
			this.timer = null;
		}
	}
}
