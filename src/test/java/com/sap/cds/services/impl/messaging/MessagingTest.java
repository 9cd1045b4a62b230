/*
 * Checks messaging services configured through properties. Covered are in-process delivery and
 * error events, mapping of declared events to topics, and a file-based exchange between two
 * runtimes. The in-memory and persistent outbox in front of a messaging service and routing by a
 * composite service are checked as well. Every handler appends a line to the shared static
 * received list, which each test clears first. Tests that deliver on other threads wait for the
 * list with await before asserting.
 */
package com.sap.cds.services.impl.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.cds.ql.Select;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.messaging.MessagingErrorEventContext;
import com.sap.cds.services.messaging.MessagingService;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

class MessagingTest {

	/**
	 * Handlers may be called on other threads, hence a thread-safe list; it is static because the
	 * handlers are static classes.
	 */
	static final List<String> received = new CopyOnWriteArrayList<>();

	@ServiceName("bus")
	public static class BusHandler implements EventHandler {

		@On(event = "books/ordered")
		public void ordered(TopicMessageEventContext context) {
			// Records lines such as "ordered {book=201} {origin=test}".
			received.add("ordered " + context.getDataMap() + " " + context.getHeadersMap());
		}

		@On(event = "books/broken")
		public void broken(TopicMessageEventContext context) {
			// Fails on purpose so the error handler below gets the exception.
			throw new IllegalStateException("cannot handle");
		}

		@On
		public void error(MessagingErrorEventContext context) {
			received.add("error " + context.getException().getMessage());
			context.setCompleted();
		}
	}

	@ServiceName("files")
	public static class FileHandler implements EventHandler {

		@On(event = "stock/changed")
		public void changed(TopicMessageEventContext context) {
			received.add("file " + context.getDataMap());
		}
	}

	@ServiceName("bus")
	public static class OrderEvents implements EventHandler {

		/**
		 * One event is handled by an explicit topic and one by its qualified name, matching the
		 * topics under which declaredEventsGoToTheMessagingServiceByTopic expects OrderService's
		 * events to arrive.
		 */
		@On(event = { "orders/created", "OrderService.deleted" })
		public void received(TopicMessageEventContext context) {
			received.add(context.getEvent() + " " + context.getDataMap());
		}
	}

	private static CdsRuntime start(Map<String, Object> properties, Object... handlers) {
		// Uses model.csn unless a test needs another model.
		return start("model.csn", properties, handlers);
	}

	private static CdsRuntime start(String model, Map<String, Object> properties, Object... handlers) {
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(properties)).cdsModel(model)
				.serviceConfigurations().eventHandlerConfigurations();
		// Handlers are registered before providerConfigurations, which must come before complete.
		for (Object handler : handlers) {
			configurer.eventHandler(handler);
		}
		return configurer.providerConfigurations().complete();
	}

	@Test
	void localMessagingDeliversToTheTopicHandler() {
		received.clear();
		CdsRuntime runtime = start(Map.of("cds.messaging.services.bus.kind", "local-messaging"), new BusHandler());
		MessagingService bus = runtime.getServiceCatalog().getService(MessagingService.class, "bus");

		bus.emit("books/ordered", Map.of("book", 201), Map.of("origin", "test"));
		// Checked right after emit, so the local delivery has finished by the time emit returns.
		assertEquals(List.of("ordered {book=201} {origin=test}"), received);

		// The broken handler's exception surfaces as a ServiceException, and the error handler has
		// recorded it.
		assertThrows(ServiceException.class, () -> bus.emit("books/broken", Map.of(), Map.of()));
		assertTrue(received.stream().anyMatch(r -> r.startsWith("error cannot handle")), received.toString());
	}

	@Test
	void declaredEventsGoToTheMessagingServiceByTopic() {
		received.clear();
		CdsRuntime runtime = start("events.csn", Map.of("cds.messaging.services.bus.kind", "local-messaging"), new OrderEvents());
		Service orders = runtime.getServiceCatalog().getService("OrderService");
		for (String event : List.of("created", "deleted")) {
			// The events have no entity, and the payload is put under "data".
			EventContext context = EventContext.create(event, null);
			context.put("data", Map.of("ID", 7));
			orders.emit(context);
		}
		assertEquals(List.of("orders/created {ID=7}", "OrderService.deleted {ID=7}"), received);
	}

	@Test
	void fileBasedMessagingConnectsTwoRuntimes(@TempDir Path dir) throws Exception {
		received.clear();
		Path exchange = dir.resolve("exchange.txt");
		Map<String, Object> properties = Map.of("cds.messaging.services.files.kind", "file-based-messaging",
				"cds.messaging.services.files.binding", exchange.toString());
		// Both runtimes share one exchange file; only the second one has a handler, so it is the
		// receiver.
		CdsRuntime sender = start(properties);
		start(properties, new FileHandler());

		sender.getServiceCatalog().getService(MessagingService.class, "files").emit("stock/changed", Map.of("stock", 3), Map.of());
		await(() -> !received.isEmpty());
		assertEquals(List.of("file {stock=3}"), received);
		// Once consumed, the message no longer appears in the exchange file.
		assertFalse(Files.readString(exchange).contains("stock/changed"));

		// a line without a separator is dropped, and the lines after it still arrive
		Files.writeString(exchange, "broken\n", StandardOpenOption.APPEND);
		sender.getServiceCatalog().getService(MessagingService.class, "files").emit("stock/changed", Map.of("stock", 4), Map.of());
		await(() -> received.size() > 1);
		assertEquals(List.of("file {stock=3}", "file {stock=4}"), received);
		assertFalse(Files.readString(exchange).contains("broken"));
	}

	@Test
	void outboxedMessagesAreSentAfterTheChangeSetOrFromThePersistentOutbox() throws InterruptedException {
		received.clear();
		// maxAttempts 1 lets the Parcels outbox try each message once.
		CdsRuntime runtime = start("pobx.csn", Map.of("cds.messaging.services.bus.kind", "local-messaging", "cds.outbox.services.Parcels.maxAttempts", 1),
				new BusHandler());
		MessagingService bus = runtime.getServiceCatalog().getService(MessagingService.class, "bus");
		MessagingService inMemory = runtime.getServiceCatalog().getService(OutboxService.class, "OutboxService$InMemory").outboxed(bus);
		runtime.changeSetContext().run(cs -> {
			inMemory.emit("books/ordered", Map.of("book", 1), Map.of());
			// The first change set is cancelled, so book 1 is never delivered.
			cs.markForCancel();
		});
		runtime.changeSetContext().run(cs -> {
			inMemory.emit("books/ordered", Map.of("book", 2), Map.of());
			// Within its change set, book 2 is not delivered yet; it arrives after the change set
			// ends.
			assertEquals(List.of(), received);
		});
		await(() -> !received.isEmpty());

		PersistenceService db = runtime.getServiceCatalog().getService(PersistenceService.class, "PersistenceService$Default");
		MessagingService persistent = runtime.getServiceCatalog().getService(OutboxService.class, "Parcels").outboxed(bus);
		// The persistent outbox is used in tenant t1, where the message is stored in
		// cds.outbox.Messages before delivery.
		runtime.requestContext().systemUser("t1").run(req -> {
			runtime.changeSetContext().run(cs -> {
				persistent.emit("books/ordered", Map.of("book", 3), Map.of());
				assertEquals(1, db.run(Select.from("cds.outbox.Messages")).rowCount());
			});
		});
		// Waits until book 3 is delivered and its stored row has been deleted.
		await(() -> received.size() == 2 && db.run(Select.from("cds.outbox.Messages")).rowCount() == 0);
		assertEquals(List.of("ordered {book=2} {}", "ordered {book=3} {}"), received);
	}

	/**
	 * Polls every 50 ms for up to ten seconds and returns quietly on timeout, leaving the
	 * following assertion to fail.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long until = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
	}

	@Test
	void theCompositeRoutesByEvent() {
		received.clear();
		Map<String, Object> properties = new HashMap<>();
		properties.put("cds.messaging.services.bus.kind", "local-messaging");
		properties.put("cds.messaging.services.other.kind", "local-messaging");
		properties.put("cds.composite.services[MessagingService$Composite].routes[0].events[0]", "books/*");
		properties.put("cds.composite.services[MessagingService$Composite].routes[0].service", "bus");
		properties.put("cds.composite.services[MessagingService$Composite].routes[1].events[0]", "*");
		properties.put("cds.composite.services[MessagingService$Composite].routes[1].service", "other");
		CdsRuntime runtime = start(properties, new BusHandler());
		MessagingService composite = runtime.getServiceCatalog().getService(MessagingService.class, "MessagingService$Composite");

		composite.emit("books/ordered", Map.of("book", 1), Map.of());
		composite.emit("authors/ordered", Map.of("book", 2), Map.of());
		// Only books/ordered reached bus. authors/ordered matches only "*" and went to other,
		// which has no handler here.
		assertEquals(List.of("ordered {book=1} {}"), received);
	}
}
