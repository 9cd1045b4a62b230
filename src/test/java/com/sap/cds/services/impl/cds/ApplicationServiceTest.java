/*
 * Tests an ApplicationService over the bookshop model and its CSV data, with a fresh runtime built
 * before each test. Reads and writes go through CatalogService entities: paging with an inline
 * count, expands, a deep insert and delete of order items, batch and expression updates, upsert,
 * and virtual elements. One test checks that a failing change set rolls back. Another checks that
 * the catalog hands out the typed CatalogService interface, whose submitOrder call reaches the
 * Handlers class.
 */
package com.sap.cds.services.impl.cds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.CdsErrorStatuses;

class ApplicationServiceTest {

	/** The typed interface of CatalogService, listed in META-INF/cds4j-codegen/services.generated. */
	@CdsName("CatalogService")
	public interface CatalogService extends ApplicationService {

		/**
		 * The parameter names become the "book" and "quantity" entries that the handler reads from
		 * the event context.
		 */
		@CdsName("submitOrder")
		Integer submitOrder(@CdsName("book") Integer book, @CdsName("quantity") Integer quantity);
	}

	@ServiceName("CatalogService")
	public static class Handlers implements EventHandler {

		/**
		 * Lowers stock by the quantity in the update expression, then reads it back; book 201 with
		 * stock 12 ordered 3 times returns 9, as the typed interface test expects.
		 */
		@On(event = "submitOrder")
		public Integer submit(EventContext context) {
			// This cast only works because the catalog hands out the typed interface, as the last
			// test asserts.
			CatalogService catalog = (CatalogService) context.getService();
			Integer book = (Integer) context.get("book");
			catalog.run(Update.entity("CatalogService.Books").data("stock", CQL.get("stock").minus(context.get("quantity")))
					.where(b -> b.get("ID").eq(book)));
			// single expects exactly one row, so an unknown book ID does not return null.
			return (Integer) catalog.run(Select.from("CatalogService.Books").columns("stock").where(b -> b.get("ID").eq(book)))
					.single().get("stock");
		}
	}

	private CdsRuntime runtime;
	private ApplicationService catalog;

	@BeforeEach
	void start() {
		// Rebuilt before each test, so writes in one test never reach the next.
		runtime = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(Map.of("cds.dataSource.csv.paths", List.of("src/test/resources/db/data/**"))))
				.cdsModel("bookshop.csn").serviceConfigurations().eventHandlerConfigurations().eventHandler(new Handlers())
				.providerConfigurations().complete();
		catalog = runtime.getServiceCatalog().getService(ApplicationService.class, "CatalogService");
	}

	@Test
	void readThroughTheProjection() {
		// Stock above 11 matches 3 books; sorted by stock descending, limit(2, 1) skips the first
		// and returns the next two, while inlineCount still reports all 3.
		Result result = catalog.run(Select.from("CatalogService.Books").columns(b -> b.get("title"), b -> b.get("stock"))
				.where(b -> b.get("stock").gt(11)).orderBy(b -> b.get("stock").desc()).limit(2, 1).inlineCount());
		assertEquals(List.of("The Raven", "Wuthering Heights"), result.stream().map(r -> r.get("title")).toList());
		assertEquals(3, result.inlineCount());

		Row author = catalog.run(Select.from("CatalogService.Authors")
				.columns(a -> a.get("name"), a -> a.to("books").expand(b -> b.get("title")))
				.where(a -> a.get("ID").eq(2))).single();
		assertEquals(2, ((List<?>) author.get("books")).size());
		Row book = catalog.run(Select.from("CatalogService.Books").columns(b -> b.get("title"), b -> b.to("author").expand(a -> a.get("name")))
				.where(b -> b.get("ID").eq(201))).single();
		assertEquals("Emily Brontë", ((Map<?, ?>) book.get("author")).get("name"));
	}

	@Test
	void writeThroughTheProjection() {
		// A deep insert: both items are stored with the order and get parent_ID 1.
		catalog.run(Insert.into("CatalogService.Orders").entry(Map.of("ID", 1, "buyer", "alice",
				"items", List.of(Map.of("ID", 10, "amount", 2), Map.of("ID", 11, "amount", 3)))));
		assertEquals(2, catalog.run(Select.from("CatalogService.OrderItems").where(i -> i.get("parent_ID").eq(1))).rowCount());

		assertEquals(1, catalog.run(Update.entity("CatalogService.Books").data("stock", 5).where(b -> b.get("ID").eq(201))).rowCount());
		assertEquals(2, catalog.run(Update.entity("CatalogService.Books").data("stock", 0).where(b -> b.get("author_ID").eq(2))).rowCount());
		// Runs once per parameter map; rowCount(1) is the count for the second map, book 251.
		Result sets = catalog.run(Update.entity("CatalogService.Books").data("stock", CQL.param("stock")).where(b -> b.get("ID").eq(CQL.param("ID"))),
				List.of(Map.of("ID", 207, "stock", 7), Map.of("ID", 251, "stock", 8)));
		assertEquals(1, sets.rowCount(1));
		// Book 300 does not exist yet, so the upsert inserts it, and it sorts last by ID with
		// stock 1.
		catalog.run(Upsert.into("CatalogService.Books").entry(Map.of("ID", 300, "title", "Dracula", "stock", 1)));
		assertEquals(List.of(5, 7, 8, 0, 1), catalog.run(Select.from("CatalogService.Books").columns("stock").orderBy(b -> b.get("ID").asc()))
				.stream().map(r -> r.get("stock")).toList());

		// Deleting the order also removes its items, so afterwards no OrderItems remain.
		catalog.run(Delete.from("CatalogService.Orders").where(o -> o.get("ID").eq(1)));
		assertEquals(0, catalog.run(Select.from("CatalogService.OrderItems")).rowCount());

		// An entity of another service cannot be queried through CatalogService.
		ServiceException misdirected = assertThrows(ServiceException.class, () -> catalog.run(Select.from("AdminService.Authors")));
		assertEquals(CdsErrorStatuses.MISDIRECTED_ENTITY, misdirected.getErrorStatus());
	}

	@Test
	void structuredElementsLoadFromCsvAndVirtualElementsAreNotStored() {
		// The structured element size is read through the flattened names size.w and size.h.
		Row book = catalog.run(Select.from("CatalogService.Books").columns(b -> b.get("size.w"), b -> b.get("size.h"))
				.where(b -> b.get("ID").eq(201))).single();
		assertEquals(List.of(13, 20), List.of(book.get("size.w"), book.get("size.h")));

		catalog.run(Insert.into("CatalogService.Books").entry(Map.of("ID", 300, "title", "Dracula", "rating", 5)));
		catalog.run(Update.entity("CatalogService.Books").data(Map.of("ID", 201, "rating", 4)));
		catalog.run(Upsert.into("CatalogService.Books").entry(Map.of("ID", 207, "rating", 3)));
		// Insert, update and upsert all accept rating, yet no row read back has that key, so the
		// virtual value is never stored.
		assertTrue(catalog.run(Select.from("CatalogService.Books")).stream().noneMatch(r -> r.containsKey("rating")));
	}

	@Test
	void aFailingChangeSetWritesNothing() {
		// The insert runs inside the change set and the exception then ends it, so the insert must
		// be rolled back.
		Consumer<ChangeSetContext> failing = changeSet -> {
			catalog.run(Insert.into("CatalogService.Authors").entry(Map.of("ID", 3, "name", "Bram Stoker")));
			throw new IllegalStateException("rejected");
		};
		assertThrows(IllegalStateException.class, () -> runtime.changeSetContext().run(failing));
		assertEquals(0, catalog.run(Select.from("CatalogService.Authors").where(a -> a.get("ID").eq(3))).rowCount());
	}

	@Test
	void theCatalogHandsOutTheTypedInterface() {
		CatalogService typed = assertInstanceOf(CatalogService.class, catalog);
		assertEquals(9, typed.submitOrder(201, 3));
		assertTrue(runtime.getServiceCatalog().getService("AdminService") instanceof ApplicationService);
	}
}
