/*
 * Verifies that an emit through the in-memory outbox is held until its change set closes: dropped
 * when the change set is cancelled, delivered afterwards when it completes. The latch lets the
 * test wait for delivery on another thread, and the CopyOnWriteArrayList takes writes from that
 * thread.
 */
package com.sap.cds.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.runtime.CdsRuntime;

class OutboxedEmitTest {

	@Test
	void anOutboxedEmitRunsOnlyAfterItsChangeSetCompletes() throws InterruptedException {
		CdsRuntime runtime = RuntimeStartTest.start(Map.of());
		Service demo = runtime.getServiceCatalog().getService("demo");
		List<String> calls = new CopyOnWriteArrayList<>();
		CountDownLatch delivered = new CountDownLatch(1);
		demo.on(new String[] { "ping" }, new String[0], 0, context -> {
			calls.add("ping " + context.get("n"));
			// Completing the context marks the event as handled, and only then is the latch
			// released.
			context.setCompleted();
			delivered.countDown();
		});
		OutboxService outbox = runtime.getServiceCatalog().getService(OutboxService.class, "OutboxService$InMemory");
		Service outboxed = outbox.outboxed(demo);

		runtime.changeSetContext().run(changeSet -> {
			EventContext cancelled = EventContext.create("ping", null);
			cancelled.put("n", 0);
			outboxed.emit(cancelled);
			changeSet.markForCancel();
		});
		runtime.changeSetContext().run(changeSet -> {
			EventContext context = EventContext.create("ping", null);
			context.put("n", 1);
			outboxed.emit(context);
			// Still empty inside the change set because delivery waits for it to close.
			assertTrue(calls.isEmpty());
		});
		assertTrue(delivered.await(5, TimeUnit.SECONDS));
		// Only the event with n=1 arrives; the one emitted in the cancelled change set is
		// discarded.
		assertEquals(List.of("ping 1"), calls);
	}
}
