/*
 * Tests the persistent outbox TestOutbox on the pobx.csn model. Covered are storing, delivering
 * and deleting messages in cds.outbox.Messages, retries until a message turns cold, scheduled and
 * cron tasks, async service interfaces, statistics, the task scheduler's handling of rejected
 * tasks, and shutdown. Each test gets a fresh runtime with the demo service and Handler, and stop
 * sends applicationStopped after it. Messages are emitted in tenant t1 through inTenant. rows
 * reads the outbox table directly, and await polls until a condition holds or fails the test after
 * three seconds.
 */
package com.sap.cds.services.impl.outbox.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sap.cds.ql.Select;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.impl.outbox.Messages;
import com.sap.cds.services.impl.mt.MultitenancyTest;
import com.sap.cds.services.impl.outbox.Messages_;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.outbox.Schedulable;
import com.sap.cds.services.outbox.Schedule;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

class PersistentOutboxTest {

	public interface DemoService extends Service {
		void ping(int n);
	}

	/**
	 * Declares the same ping as DemoService, so outboxed can map the call onto Demo's method.
	 */
	public interface AsyncDemo extends Service {
		void ping(int n);
	}

	/**
	 * pong has no counterpart in Demo, and outboxed rejects this interface.
	 */
	public interface UnknownAsync extends Service {
		void pong(int n);
	}

	/**
	 * Records each direct method call and then emits a ping event, so a method call reaches
	 * Handler as an event.
	 */
	public static class Demo extends ServiceDelegator implements DemoService {
		final List<Integer> methodCalls = new CopyOnWriteArrayList<>();

		Demo() {
			super("demo");
		}

		@Override
		public void ping(int n) {
			methodCalls.add(n);
			emit(event(n, false));
		}
	}

	@ServiceName("demo")
	public static class Handler implements EventHandler {
		final List<Integer> calls = new CopyOnWriteArrayList<>();
		final Map<Integer, Instant> deliveredAt = new ConcurrentHashMap<>();

		@On(event = "ping")
		public void ping(EventContext context) {
			// n is recorded before the failure check, so calls shows every attempt, while
			// deliveredAt keeps only the time of the first one.
			int n = (Integer) context.get("n");
			calls.add(n);
			deliveredAt.putIfAbsent(n, Instant.now());
			// A message sent with fail set throws on every attempt.
			if (Boolean.TRUE.equals(context.get("fail"))) {
				throw new IllegalStateException("delivery " + n + " fails");
			}
			context.setCompleted();
		}
	}

	@ServiceName(PersistenceService.DEFAULT_NAME)
	public static class Reads implements EventHandler {
		final List<String> tenants = new CopyOnWriteArrayList<>();

		@Before(event = "READ", entity = Messages_.CDS_NAME)
		public void read(EventContext context) {
			tenants.add(context.getUserInfo().getTenant());
		}
	}

	private final Handler handler = new Handler();
	private final Demo demo = new Demo();
	private CdsRuntime runtime;
	private PersistentOutbox outbox;
	private PersistenceService db;
	private Service outboxed;

	@BeforeEach
	void start() {
		// maxAttempts 2 gives a failing message two attempts before it is left as a cold row.
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(
				Map.of("cds.outbox.services.TestOutbox.maxAttempts", 2, "cds.outbox.services.TestOutbox.observable", true)))
				.cdsModel("pobx.csn").serviceConfigurations();
		configurer.service(demo);
		runtime = configurer.eventHandlerConfigurations().eventHandler(handler).providerConfigurations().complete();
		outbox = runtime.getServiceCatalog().getService(PersistentOutbox.class, "TestOutbox");
		db = runtime.getServiceCatalog().getService(PersistenceService.class, "PersistenceService$Default");
		outboxed = outbox.outboxed(demo);
	}

	@AfterEach
	void stop() {
		runtime.getServiceCatalog().getService(ApplicationLifecycleService.class, "ApplicationLifecycleService$Default").applicationStopped();
	}

	@Test
	void storedDeliveredAndDeletedFailingRetriedUntilCold() {
		// without a tenant the call goes to the in-memory outbox
		runtime.changeSetContext().run(cs -> {
			outboxed.emit(event(0, false));
			assertTrue(rows().isEmpty());
		});
		await(() -> handler.calls.contains(0));

		inTenant(() -> runtime.changeSetContext().run(cs -> {
			outboxed.emit(event(1, false));
			List<Messages> rows = rows();
			assertEquals(1, rows.size());
			assertEquals("TestOutbox", rows.get(0).get("target"));
			assertFalse(handler.calls.contains(1));
		}));
		// After the change set ends, message 1 is delivered and its row deleted.
		await(() -> handler.calls.contains(1) && rows().isEmpty());

		inTenant(() -> outboxed.emit(event(2, true)));
		// The failing message stays stored with two attempts.
		await(() -> rows().size() == 1 && rows().get(0).getAttempts() == 2);
		// a later collection delivers new messages but leaves the cold one alone, and none is planned after it
		inTenant(() -> outboxed.emit(event(3, false)));
		await(() -> handler.calls.contains(3) && rows().size() == 1 && outbox.getScheduler().getTasksSchedule().isEmpty());
		// 2 appears twice, once for each of its attempts.
		assertEquals(List.of(0, 1, 2, 2, 3), handler.calls);
	}

	@Test
	@SuppressWarnings("unchecked")
	void scheduledMessagesAreDeliveredNoEarlierNamedTasksStoredOnceAndCancelled() {
		// The outboxed proxy is also Schedulable, which gives access to at.
		Schedulable<Service> schedulable = (Schedulable<Service>) outboxed;
		Instant emitted = Instant.now();
		// Scheduled 300 ms after emitted; checked below not to arrive before that.
		inTenant(() -> schedulable.at(Schedule.create().after(Duration.ofMillis(300))).emit(event(1, false)));

		// A six-field cron with seconds, every two seconds, under the task name tick.
		Service tick = schedulable.at(Schedule.create().cron("*/2 * * * * *").taskName("tick"));
		inTenant(() -> tick.emit(event(2, false)));
		// The second emit under the same task name adds no second row, as the count below shows.
		inTenant(() -> tick.emit(event(2, false)));
		List<Messages> ticks = rows().stream().filter(m -> "tick".equals(m.get("task"))).toList();
		assertEquals(1, ticks.size());
		Instant due = ticks.get(0).getTimestamp();
		// The stored due time is a whole, even second after the emit.
		assertTrue(due.isAfter(emitted) && due.getNano() == 0 && due.getEpochSecond() % 2 == 0, due::toString);

		await(() -> handler.calls.contains(1) && handler.calls.contains(2));
		assertFalse(handler.deliveredAt.get(1).isBefore(emitted.plusMillis(300)));
		// the first run is due at the first even second after the emit, whichever run the row shows now
		long firstRun = emitted.getEpochSecond() + 1 + (emitted.getEpochSecond() + 1) % 2;
		assertFalse(handler.deliveredAt.get(2).isBefore(Instant.ofEpochSecond(firstRun)));
		// the cron task stays for its next run until it is cancelled
		await(() -> rows().size() == 1 && rows().get(0).getTimestamp().isAfter(due));
		// A cancel schedule with the task's name removes its row.
		inTenant(() -> schedulable.at(Schedule.create().taskName("tick").cancel()).emit(event(2, false)));
		assertTrue(rows().isEmpty());
	}

	@Test
	void asyncInterfaceCallsTheServiceMethodOfTheSameName() {
		AsyncDemo async = outbox.outboxed(demo, AsyncDemo.class);
		inTenant(() -> runtime.changeSetContext().run(cs -> {
			// The method runs at once (methodCalls has 7), but the event it emits is stored and
			// not delivered until the change set ends.
			async.ping(7);
			assertEquals(List.of(7), demo.methodCalls);
			assertEquals(1, rows().size());
			assertTrue(handler.calls.isEmpty());
		}));
		await(() -> handler.calls.equals(List.of(7)) && rows().isEmpty());
		// also through an outboxed proxy of the service
		AsyncDemo fromProxy = outbox.outboxed(outboxed, AsyncDemo.class);
		inTenant(() -> fromProxy.ping(8));
		await(() -> handler.calls.equals(List.of(7, 8)) && rows().isEmpty());

		// pong is unknown to Demo, so outboxed fails with this error status.
		ErrorStatusException e = assertThrows(ErrorStatusException.class, () -> outbox.outboxed(demo, UnknownAsync.class));
		assertEquals(CdsErrorStatuses.ASYNC_SERVICE_INTERFACE_DECLARES_UNKNOWN_METHOD, e.getErrorStatus());
	}

	@Test
	void statisticsCountMessagesAndColdAndRemainingEntries() {
		inTenant(() -> runtime.changeSetContext().run(cs -> {
			outboxed.emit(event(1, false));
			// Cancelled, so message 1 is never stored or counted.
			cs.markForCancel();
		}));
		@SuppressWarnings("unchecked")
		Service later = ((Schedulable<Service>) outboxed).at(Schedule.create().after(Duration.ofHours(1)));
		inTenant(() -> later.emit(event(2, false)));
		inTenant(() -> outboxed.emit(event(3, false)));
		// may be stored while the collection of the previous one runs
		inTenant(() -> outboxed.emit(event(4, true)));

		OutboxStatistics stats = outbox.getStatistics().stream().filter(s -> "t1".equals(s.getTenant())).findFirst().orElseThrow();
		await(() -> stats.coldEntries() == 1 && stats.outgoingMessages() == 1);
		// Three incoming for messages 2, 3 and 4; one outgoing for 3; two failures for the two
		// attempts of 4; and one cold entry for 4.
		assertEquals(List.of(3L, 1L, 2L, 1L, 1L), List.of(stats.incomingMessages(), stats.outgoingMessages(),
				stats.processingFailures(), stats.coldEntries(), stats.remainingEntries()));
	}

	private void inTenant(Runnable runnable) {
		// systemUser gives the request the tenant t1.
		runtime.requestContext().systemUser("t1").run(req -> {
			runnable.run();
		});
	}

	private List<Messages> rows() {
		return db.run(Select.from(Messages_.class)).listOf(Messages.class);
	}

	private static EventContext event(int n, boolean fail) {
		// A ping event without an entity, carrying n and the fail flag that Handler reads.
		EventContext context = EventContext.create("ping", null);
		context.put("n", n);
		context.put("fail", fail);
		return context;
	}

	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 3000;
		while (!condition.getAsBoolean()) {
			// Fails the test after three seconds instead of waiting forever.
			assertTrue(System.currentTimeMillis() < end, "condition not met in time");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Interruption is rethrown unchecked because BooleanSupplier callers cannot throw
				// checked exceptions.
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	void aTaskTheExecutorRejectsIsSubmittedAgain() {
		TaskScheduler scheduler = new TaskScheduler();
		// one thread and no queue: of two due tasks, the second is rejected while the first runs
		ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new SynchronousQueue<>());
		CountDownLatch release = new CountDownLatch(1);
		List<String> ran = new CopyOnWriteArrayList<>();
		Map<String, TaskScheduler.Task> tasks = new ConcurrentHashMap<>();
		for (String key : List.of("a", "b")) {
			// Each task records its key and then blocks on the latch, holding the only thread.
			tasks.put(key, () -> {
				ran.add(key);
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return null;
			});
			scheduler.scheduleTask(key, tasks.get(key), 0, executor);
		}
		scheduler.start();
		await(() -> ran.size() == 1);
		release.countDown();
		// After release, the rejected task is still in the schedule, the one entry left.
		await(() -> scheduler.getTasksSchedule().size() == 1);
		// Whichever task ran first, the other is the rejected one.
		String rejected = ran.get(0).equals("a") ? "b" : "a";
		// Scheduling the rejected task again lets it run now that the thread is free.
		scheduler.scheduleTask(rejected, tasks.get(rejected), 0, executor);
		await(() -> ran.size() == 2);
		scheduler.shutdown();
	}

	@Test
	void withoutTheSchedulerTheCollectorVisitsTheTenantsOfTheTenantProvider() {
		// The runtime from start is stopped first, so only the new one polls.
		stop();
		Reads reads = new Reads();
		runtime = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(Map.of("cds.outbox.services.TestOutbox.maxAttempts", 2,
				"cds.outbox.persistent.scheduler.enabled", false))).cdsModel("pobx.csn").serviceConfigurations().eventHandlerConfigurations()
				.eventHandler(new MultitenancyTest.Tenants()).eventHandler(reads).providerConfigurations().complete();
		// With the scheduler off, the collector still reads the outbox in tenant t1, one of the
		// tenants the Tenants handler names.
		await(() -> reads.tenants.contains("t1"));
	}

	@Test
	void applicationStoppedStopsTheCollectorsAndTheInMemoryOutbox() throws InterruptedException {
		Service inMemory = runtime.getServiceCatalog().getService(OutboxService.class, "OutboxService$InMemory").outboxed(demo);
		assertTrue(outbox.isCollectorRunning());
		// Stopping the application ends the collector.
		stop();
		assertFalse(outbox.isCollectorRunning());
		runtime.changeSetContext().run(cs -> {
			inMemory.emit(event(5, false));
		});
		// No delivery follows within 200 ms, so the in-memory outbox no longer dispatches.
		Thread.sleep(200);
		assertTrue(handler.calls.isEmpty());
	}
}
