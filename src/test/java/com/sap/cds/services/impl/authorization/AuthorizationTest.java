/*
 * Tests the authorization checks of a runtime built from the auth model and its CSV data. Each
 * test first calls start, which replaces the runtime and catalog fields that every other helper
 * reads. It then runs queries or emits events inside a request context for a chosen user. as
 * returns what such a call gives, and fails asserts the error status of the ServiceException it
 * throws. The users come from user for roles, fromCountries for the country attribute, or the
 * request context's anonymous and privileged users.
 */
package com.sap.cds.services.impl.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.runtime.RequestContextRunner;
import com.sap.cds.services.utils.CdsErrorStatuses;

/**
 * Books 1 and 3 are created by alice, 2 by bob; authors 10 (DE) and 20 (US); review 500 is on book 1, 501 on book 2.
 */
class AuthorizationTest {

	/**
	 * Answers approve and price with fixed values, so a test that gets "approved" or 5 back knows
	 * the call passed every check and reached this handler.
	 */
	@ServiceName("CatalogService")
	public static class Actions implements EventHandler {

		@On(event = "approve")
		public String approve(EventContext context) {
			return "approved";
		}

		@On(event = "price")
		public Integer price(EventContext context) {
			return 5;
		}
	}

	/**
	 * Both fields are set again on each start call, so a second start in the same test runs
	 * against a new runtime with new properties.
	 */
	private CdsRuntime runtime;
	private ApplicationService catalog;

	private void start(Map<String, Object> properties) {
		// The given properties are copied into a HashMap because callers pass Map.of, which cannot
		// take the added CSV path.
		Map<String, Object> all = new HashMap<>(properties);
		all.put("cds.dataSource.csv.paths", List.of("src/test/resources/auth/data/**"));
		runtime = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(all)).cdsModel("auth.csn").serviceConfigurations()
				.eventHandlerConfigurations().eventHandler(new Actions()).providerConfigurations().complete();
		// Must follow the runtime build, since the service is looked up in that runtime's catalog.
		catalog = service("CatalogService");
	}

	private ApplicationService service(String name) {
		return runtime.getServiceCatalog().getService(ApplicationService.class, name);
	}

	/**
	 * Calling this without roles gives an authenticated user with no roles, which the tests use to
	 * show that a grant needing a role is refused.
	 */
	private RequestContextRunner user(String name, String... roles) {
		return runtime.requestContext().modifyUser(u -> {
			u.setName(name).setIsAuthenticated(true);
			for (String role : roles) {
				u.addRole(role);
			}
		});
	}

	/**
	 * The user is always alice, so her own row filters still apply; fromCountries("DE", "US")
	 * carries both values and reads both authors, while "DE" alone reads only author 10.
	 */
	private RequestContextRunner fromCountries(String... countries) {
		return runtime.requestContext().modifyUser(u -> {
			u.setName("alice").setIsAuthenticated(true).setAttributeValues("country", List.of(countries));
		});
	}

	/**
	 * The supplier runs inside the user's request context, so the service call inside it is
	 * checked against that user.
	 */
	private static <T> T as(RequestContextRunner user, Supplier<T> call) {
		return user.run(ctx -> {
			return call.get();
		});
	}

	/**
	 * The call must throw a ServiceException and its status must match; any other exception type
	 * fails inside assertThrows.
	 */
	private static void fails(RequestContextRunner user, ErrorStatus status, Executable call) {
		user.run(ctx -> {
			assertEquals(status, assertThrows(ServiceException.class, call).getErrorStatus());
		});
	}

	private static List<Object> ids(Result result) {
		return result.stream().map(r -> r.get("ID")).toList();
	}

	/**
	 * Targets CatalogService.Books, and the cqn entry selects one book by ID, so the event's
	 * checks apply to that row.
	 */
	private static EventContext bound(String event, int book) {
		EventContext context = EventContext.create(event, "CatalogService.Books");
		context.put("cqn", Select.from("CatalogService.Books").where(b -> b.get("ID").eq(book)));
		return context;
	}

	/**
	 * Always acts on book 1; the handler's return value comes back under "result", as the
	 * comparisons with "approved" and 5 show.
	 */
	private Object emit(RequestContextRunner user, String event) {
		return as(user, () -> {
			EventContext context = bound(event, 1);
			catalog.emit(context);
			return context.get("result");
		});
	}

	private static Update<?> retitle(int book) {
		return Update.entity("CatalogService.Books").data("title", "x").where(b -> b.get("ID").eq(book));
	}

	@Test
	void requiresOnAService() {
		start(Map.of());
		ApplicationService admin = service("AdminService");
		Select<?> authors = Select.from("AdminService.Authors");
		// An authenticated user without the role gets EVENT_FORBIDDEN, while an anonymous one gets
		// EVENT_UNAUTHENTICATED.
		fails(user("bob"), CdsErrorStatuses.EVENT_FORBIDDEN, () -> admin.run(authors));
		fails(runtime.requestContext().anonymousUser(), CdsErrorStatuses.EVENT_UNAUTHENTICATED, () -> admin.run(authors));
		assertEquals(2, as(user("bob", "Admin"), () -> admin.run(authors)).rowCount());
		// The privileged user passes with no roles; the 2 rows are authors 10 and 20.
		assertEquals(2, as(runtime.requestContext().privilegedUser(), () -> admin.run(authors)).rowCount());
	}

	@Test
	void restrictGrantsPerEventOnEntityActionAndFunction() {
		start(Map.of());
		assertEquals(List.of(1, 3), as(user("alice"), () -> ids(catalog.run(Select.from("CatalogService.Books")))));
		// Book 1 is alice's, yet she is refused because plain alice has no grant for the update at
		// all.
		fails(user("alice"), CdsErrorStatuses.EVENT_FORBIDDEN, () -> catalog.run(retitle(1)));
		// an unconditional grant among conditional ones lifts the row filter
		assertEquals(1, as(user("alice", "Librarian"), () -> catalog.run(retitle(2))).rowCount());

		// approve: granted to Approver on the entity, and @requires Boss on the action itself
		fails(user("alice"), CdsErrorStatuses.EVENT_FORBIDDEN, () -> catalog.emit(bound("approve", 1)));
		// Approver alone is not enough, since both the entity grant and the action's own
		// requirement must hold.
		fails(user("alice", "Approver"), CdsErrorStatuses.EVENT_FORBIDDEN, () -> catalog.emit(bound("approve", 1)));
		assertEquals("approved", emit(user("alice", "Approver", "Boss"), "approve"));

		// price: granted to any authenticated user on the entity, and @restrict to Pricer on the function
		fails(runtime.requestContext().anonymousUser(), CdsErrorStatuses.EVENT_UNAUTHENTICATED, () -> catalog.emit(bound("price", 1)));
		// Being authenticated passes the entity grant but not the function's own restriction.
		fails(user("alice"), CdsErrorStatuses.EVENT_FORBIDDEN, () -> catalog.emit(bound("price", 1)));
		assertEquals(5, emit(user("alice", "Pricer"), "price"));
	}

	@Test
	void whereOnTheUserFiltersReadsAndGuardsWrites() {
		start(Map.of());
		RequestContextRunner editor = user("alice", "Editor");
		assertEquals(List.of(1, 3), as(editor, () -> ids(catalog.run(Select.from("CatalogService.Books").orderBy(b -> b.get("ID").asc())))));
		fails(editor, CdsErrorStatuses.EVENT_FORBIDDEN, () -> catalog.run(retitle(2)));
		fails(editor, CdsErrorStatuses.EVENT_FORBIDDEN, () -> catalog.run(Delete.from("CatalogService.Books").where(b -> b.get("ID").eq(2))));
		// The update is not refused for touching bob's book 2: the row filter narrows ID > 0 to
		// alice's books 1 and 3, so 2 rows change.
		assertEquals(2, as(editor, () -> catalog.run(Update.entity("CatalogService.Books").data("title", "x").where(b -> b.get("ID").gt(0)))).rowCount());
		assertEquals(1, as(editor, () -> catalog.run(Delete.from("CatalogService.Books").where(b -> b.get("ID").eq(3)))).rowCount());

		// Data that breaks the condition is refused with FORBIDDEN_VALUE rather than
		// EVENT_FORBIDDEN.
		fails(editor, CdsErrorStatuses.FORBIDDEN_VALUE, () -> catalog.run(Insert.into("CatalogService.Books").entry(Map.of("ID", 9, "createdBy", "bob"))));
		as(editor, () -> catalog.run(Insert.into("CatalogService.Books").entry(Map.of("ID", 8, "createdBy", "alice"))));
		// Book 3 was deleted above, 8 was inserted, and 9 was refused, which leaves 1, 2 and 8.
		assertEquals(List.of(1, 2, 8), as(runtime.requestContext().privilegedUser(),
				() -> ids(catalog.run(Select.from("CatalogService.Books").orderBy(b -> b.get("ID").asc())))));
	}

	@Test
	void whereThroughAnAssociationAndOnUserAttributes() {
		start(Map.of());
		RequestContextRunner german = fromCountries("DE");
		assertEquals(List.of(500), as(german, () -> ids(catalog.run(Select.from("CatalogService.Reviews")))));
		fails(german, CdsErrorStatuses.EVENT_FORBIDDEN, () -> catalog.run(Delete.from("CatalogService.Reviews").where(r -> r.get("ID").eq(501))));
		// ID > 0 matches both reviews, but only 500 passes the German user's filter, so 1 row
		// changes.
		assertEquals(1, as(german, () -> catalog.run(Update.entity("CatalogService.Reviews").data("text", "x").where(r -> r.get("ID").gt(0)))).rowCount());

		assertEquals(List.of(10), as(german, () -> ids(catalog.run(Select.from("CatalogService.Authors")))));
		assertEquals(2, as(fromCountries("DE", "US"), () -> catalog.run(Select.from("CatalogService.Authors"))).rowCount());
		// A user with no country attribute reads no authors at all, not all of them.
		assertEquals(0, as(user("alice"), () -> catalog.run(Select.from("CatalogService.Authors"))).rowCount());
	}

	@Test
	void disabledAuthorizationChecksNothing() {
		start(Map.of("cds.security.authorization.enabled", false));
		// With checks off, bob reads without Admin, alice sees all 3 books and may retitle bob's
		// book 2, and an anonymous user may call price.
		assertEquals(2, as(user("bob"), () -> service("AdminService").run(Select.from("AdminService.Authors"))).rowCount());
		assertEquals(3, as(user("alice"), () -> catalog.run(Select.from("CatalogService.Books"))).rowCount());
		assertEquals(1, as(user("alice"), () -> catalog.run(retitle(2))).rowCount());
		assertEquals(5, emit(runtime.requestContext().anonymousUser(), "price"));
	}

	@Test
	void deepAuthorizationAppliesToExpandsAndNavigations() {
		// Sorted by chapter ID, so row 0 is chapter 100 and row 1 is chapter 101.
		Select<?> chapters = Select.from("CatalogService.Chapters").columns(c -> c.get("ID"),
				c -> c.to("book").expand(b -> b.get("ID"), b -> b.to("author").expand("ID"))).orderBy(c -> c.get("ID").asc());
		Select<?> booksOfBen = Select.from(CQL.entity("CatalogService.Authors").filter(a -> a.get("ID").eq(20)).to("books"));
		Select<?> withPublisher = Select.from("CatalogService.Books").columns(b -> b.get("ID"), b -> b.to("publisher").expand("name"));

		start(Map.of("cds.security.authorization.deep.enabled", true));
		// chapter 100 is of alice's book 1 by the German author 10, chapter 101 of bob's book 2
		List<Row> rows = as(fromCountries("US"), () -> catalog.run(chapters).list());
		Map<?, ?> book = (Map<?, ?>) rows.get(0).get("book");
		assertEquals(1, book.get("ID"));
		// Deep checks filter the expanded author by its own restriction: the US user may not read
		// the German author, so it comes back null.
		assertNull(book.get("author"));
		// Book 2 belongs to bob, and fromCountries users are alice, so the expanded book of
		// chapter 101 is filtered out.
		assertNull(rows.get(1).get("book"));
		// The path root, author 20, fails the DE filter, so no books are reached through it.
		assertTrue(as(fromCountries("DE"), () -> ids(catalog.run(booksOfBen))).isEmpty());
		fails(user("alice"), CdsErrorStatuses.EVENT_FORBIDDEN, () -> catalog.run(withPublisher));
		fails(user("alice"), CdsErrorStatuses.EVENT_FORBIDDEN,
				() -> catalog.run(Select.from("CatalogService.Books").where(b -> b.to("publisher").get("name").eq("Pub"))));
		// Staff may read publishers; the 2 rows are alice's books 1 and 3.
		assertEquals(2, as(user("alice", "Staff"), () -> catalog.run(withPublisher)).rowCount());

		// the root of a path is checked like the entities read through, its row filter kept
		Select<?> notes = Select.from(CQL.entity("CatalogService.Expenses").filter(e -> e.get("ID").eq(3)).to("notes"));
		fails(runtime.requestContext().anonymousUser(), CdsErrorStatuses.EVENT_UNAUTHENTICATED, () -> catalog.run(notes));
		fails(user("bob"), CdsErrorStatuses.EVENT_FORBIDDEN, () -> catalog.run(notes));
		assertTrue(as(user("bob", "Submitter"), () -> ids(catalog.run(notes))).isEmpty());
		assertEquals(List.of(30), as(user("alice", "Submitter"), () -> ids(catalog.run(notes))));

		start(Map.of("cds.security.authorization.deep.enabled", false));
		// With deep checks off, only the target entity is filtered: book 3 is reached through
		// author 20, and the publisher expand passes without Staff.
		assertEquals(List.of(3), as(fromCountries("DE"), () -> ids(catalog.run(booksOfBen))));
		assertEquals(2, as(user("alice"), () -> catalog.run(withPublisher)).rowCount());
	}
}
