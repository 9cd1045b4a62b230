/*
 * Exercises how a service dispatches events to annotated handler methods: the Before, On and After
 * phases, HandlerOrder within the On phase, proceed and setCompleted, typed data arguments and
 * list return values, and the errors for unhandled events and failing handlers. DemoHandler
 * appends a marker to its calls list on every invocation, and the tests compare that list with the
 * expected order of calls after each emit.
 */
package com.sap.cds.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.CdsData;
import com.sap.cds.Result;
import com.sap.cds.ql.Insert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;

class HandlerTest {

	@EventName("greet")
	public interface GreetContext extends EventContext {

		String getName();

		void setName(String name);

		String getResult();
	}

	public interface Book extends CdsData {

		String getTitle();

		void setTitle(String title);
	}

	/**
	 * Registered for the service named "demo" by RuntimeStartTest.start; calls is state shared
	 * across emits, so a test clears it before checking a second event.
	 */
	@ServiceName("demo")
	public static class DemoHandler implements EventHandler {

		final List<String> calls = new ArrayList<>();

		@Before(event = "greet")
		public void before(GreetContext context) {
			calls.add("before");
		}

		/**
		 * Runs before second because of the lower HandlerOrder; proceed runs the rest of the On
		 * chain inside this call, which is why "first done" is recorded only after second has
		 * returned.
		 */
		@On(event = "greet")
		@HandlerOrder(1)
		public void first(GreetContext context) {
			calls.add("first");
			context.proceed();
			calls.add("first done");
		}

		/**
		 * The returned string becomes the event's result, and the recorded calls show the On chain
		 * stops here: "third" from notReached never appears.
		 */
		@On(event = "greet")
		@HandlerOrder(2)
		public String second(GreetContext context) {
			calls.add("second");
			return "Hello " + context.getName();
		}

		@On(event = "greet")
		@HandlerOrder(3)
		public void notReached(GreetContext context) {
			calls.add("third");
		}

		/**
		 * After handlers see the result set in the On phase, so the marker reads "after Hello
		 * World".
		 */
		@After(event = "greet")
		public void after(GreetContext context) {
			calls.add("after " + context.getResult());
		}

		/**
		 * Completing the context in the Before phase skips every On handler of "stop", yet the
		 * After handler still runs, giving ["complete", "after stop"].
		 */
		@Before(event = "stop")
		public void complete(EventContext context) {
			calls.add("complete");
			context.setCompleted();
		}

		@On(event = "stop")
		public void skipped(EventContext context) {
			calls.add("skipped");
		}

		@After(event = "stop")
		public void stillAfter(EventContext context) {
			calls.add("after stop");
		}

		/**
		 * The List<Book> parameter receives the Insert's entries as typed data, and the change is
		 * visible to the On handler, so "dune" comes back as "DUNE".
		 */
		@Before(event = "CREATE", entity = "CatalogService.Books")
		public void titles(List<Book> books) {
			books.forEach(b -> b.setTitle(b.getTitle().toUpperCase()));
		}

		/**
		 * Returning the list makes it the Result of the create context, which the test reads with
		 * single().
		 */
		@On(event = "CREATE", entity = "CatalogService.Books")
		public List<Book> create(List<Book> books, CdsCreateEventContext context) {
			return books;
		}

		/**
		 * The runtime wraps this exception in a ContextualizedServiceException whose message
		 * starts with "broken" followed by the service and event names.
		 */
		@On(event = "fail")
		public void fail(EventContext context) {
			throw new IllegalStateException("broken");
		}
	}

	@Test
	void phasesRunInOrderAndProceedRunsTheRestOfTheOnChain() {
		DemoHandler handler = new DemoHandler();
		CdsRuntime runtime = RuntimeStartTest.start(Map.of(), handler);
		Service demo = runtime.getServiceCatalog().getService("demo");

		GreetContext context = EventContext.create(GreetContext.class, null);
		context.setName("World");
		demo.emit(context);

		assertEquals("Hello World", context.getResult());
		assertEquals(List.of("before", "first", "second", "first done", "after Hello World"), handler.calls);
		// emit records the emitting service on the context.
		assertSame(demo, context.getService());

		handler.calls.clear();
		demo.emit(EventContext.create("stop", null));
		assertEquals(List.of("complete", "after stop"), handler.calls);
	}

	@Test
	void dataArgumentsAndListReturnValues() {
		CdsRuntime runtime = RuntimeStartTest.start(Map.of(), new DemoHandler());
		CdsCreateEventContext context = CdsCreateEventContext.create("CatalogService.Books");
		context.setCqn(Insert.into("CatalogService.Books").entries(List.of(Map.of("ID", 1, "title", "dune"))));
		runtime.getServiceCatalog().getService("demo").emit(context);

		Result result = context.getResult();
		assertEquals("DUNE", result.single().get("title"));
	}

	@Test
	void unhandledEventsAndHandlerFailures() {
		CdsRuntime runtime = RuntimeStartTest.start(Map.of(), new DemoHandler());
		Service demo = runtime.getServiceCatalog().getService("demo");

		// With no On handler for the event, emit fails with NO_ON_HANDLER.
		ServiceException unhandled = assertThrows(ServiceException.class, () -> demo.emit(EventContext.create("unknown", null)));
		assertEquals(CdsErrorStatuses.NO_ON_HANDLER, unhandled.getErrorStatus());

		ContextualizedServiceException failed = assertThrows(ContextualizedServiceException.class,
				() -> demo.emit(EventContext.create("fail", null)));
		assertTrue(failed.getMessage().startsWith("broken (service 'demo', event 'fail'"), failed.getMessage());
		assertEquals("fail", failed.getErrorContext().getEvent());

		// This context is never emitted, so it is not inside an On handler and proceed throws
		// PROCEED_OUTSIDE_ON.
		GreetContext proceedOutside = EventContext.create(GreetContext.class, null);
		assertEquals(CdsErrorStatuses.PROCEED_OUTSIDE_ON,
				assertThrows(ServiceException.class, proceedOutside::proceed).getErrorStatus());
	}
}
