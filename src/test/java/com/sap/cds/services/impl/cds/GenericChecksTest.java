/*
 * Tests the generic input checks of CheckService in the checks model. start builds a runtime with
 * combined errors switched on or off and inserts supplier 1, so that association checks have an
 * existing target. product builds a valid product map with overrides, and fails asserts the status
 * of the ServiceException a call throws. The tests cover required values, range, enum, format and
 * association assertions, combined errors, read-only elements, capabilities, singletons and
 * implicit sorting.
 */
package com.sap.cds.services.impl.cds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sap.cds.Row;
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
import com.sap.cds.services.messages.Message;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.CdsErrorStatuses;

class GenericChecksTest {

	@ServiceName("CheckService")
	public static class Rate implements EventHandler {

		@On(event = "rate")
		public Integer rate(EventContext context) {
			return (Integer) context.get("stars");
		}
	}

	private CdsRuntime runtime;

	/**
	 * cds.errors.combined decides whether several validation errors are collected for one request
	 * or whether the first one is thrown.
	 */
	private ApplicationService start(boolean combined) {
		runtime = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(Map.of("cds.errors.combined", combined)))
				.cdsModel("checks.csn").serviceConfigurations().eventHandlerConfigurations().eventHandler(new Rate())
				.providerConfigurations().complete();
		ApplicationService service = runtime.getServiceCatalog().getService(ApplicationService.class, "CheckService");
		// Supplier 1 must exist before products may reference it; the assertion test relies on it.
		service.run(Insert.into("CheckService.Suppliers").entry(Map.of("ID", 1, "name", "ACME")));
		return service;
	}

	/**
	 * Takes key and value pairs, so an odd count throws ArrayIndexOutOfBoundsException;
	 * product("ID", 2, "supplier", null) yields ID 2, name Pen, code P1 and supplier null. The
	 * defaults are copied into a HashMap because Map.of holds no null values.
	 */
	private static Map<String, Object> product(Object... keyValues) {
		Map<String, Object> data = new HashMap<>(Map.of("ID", 1, "name", "Pen", "code", "P1"));
		for (int i = 0; i < keyValues.length; i += 2) {
			data.put((String) keyValues[i], keyValues[i + 1]);
		}
		return data;
	}

	private static void fails(ErrorStatus status, Executable call) {
		assertEquals(status, assertThrows(ServiceException.class, call).getErrorStatus());
	}

	@Test
	void requiredValues() {
		ApplicationService service = start(false);
		fails(CdsErrorStatuses.VALUE_REQUIRED, () -> service.run(Insert.into("CheckService.Products").entry(product("name", null))));
		// A blank code " " counts as missing, just as a null name does.
		fails(CdsErrorStatuses.VALUE_REQUIRED, () -> service.run(Insert.into("CheckService.Products").entry(product("code", " "))));
		service.run(Insert.into("CheckService.Products").entry(product()));
		// The update carries only ID and price, and passes, so required elements left out of
		// update data are not checked.
		service.run(Update.entity("CheckService.Products").data(Map.of("ID", 1, "price", 5)));
		assertEquals(5, service.run(Select.from("CheckService.Products")).single().get("price"));

		EventContext rate = EventContext.create("rate", null);
		// A missing event parameter reports MISSING_VALUE, not the VALUE_REQUIRED used for entity
		// data.
		fails(CdsErrorStatuses.MISSING_VALUE, () -> service.emit(rate));
	}

	@Test
	void assertions() {
		ApplicationService service = start(false);
		fails(CdsErrorStatuses.VALUE_OUT_OF_RANGE, () -> service.run(Insert.into("CheckService.Products").entry(product("price", 101))));
		fails(CdsErrorStatuses.VALUE_OUT_OF_RANGE, () -> service.run(Insert.into("CheckService.Products").entry(product("released", LocalDate.parse("1999-12-31")))));
		fails(CdsErrorStatuses.INVALID_ENUM, () -> service.run(Insert.into("CheckService.Products").entry(product("color", "blue"))));
		fails(CdsErrorStatuses.INVALID_STRING_VALUE, () -> service.run(Insert.into("CheckService.Products").entry(product("sku", "ab"))));
		fails(CdsErrorStatuses.TARGET_ENTITY_MISSING, () -> service.run(Insert.into("CheckService.Products").entry(product("supplier_ID", 9))));
		// Price 100 passes where 101 failed, and 2030-12-31 passes where 1999-12-31 failed, so
		// these values lie inside the ranges; "ABC" passes where "ab" failed.
		service.run(Insert.into("CheckService.Products").entry(product("price", 100, "released", LocalDate.parse("2030-12-31"), "color", "red", "sku", "ABC", "supplier_ID", 1)));
		// an association set to null is not checked
		service.run(Insert.into("CheckService.Products").entry(product("ID", 2, "supplier", null)));
	}

	@Test
	void combinedErrorsComeBackTogether() {
		ApplicationService service = start(true);
		// The product breaks three assertions at once: price -1, color "blue" and sku "x".
		ServiceException first = assertThrows(ServiceException.class,
				() -> runtime.requestContext().run(context -> {
					// The messages are read in finally, before the request context ends, because
					// the run call throws.
					try {
						service.run(Insert.into("CheckService.Products").entry(product("price", -1, "color", "blue", "sku", "x")));
					} finally {
						List<String> codes = context.getMessages().stream().map(Message::getCode).toList();
						assertTrue(codes.size() >= 2, codes.toString());
					}
				}));
		assertNotNull(first.getErrorStatus());
	}

	@Test
	void readOnlyElementsAreDropped() {
		ApplicationService service = start(false);
		// On insert, note and score are dropped, serial is kept, and createdAt is not taken from
		// the input.
		service.run(Insert.into("CheckService.Products").entry(product("note", "n", "score", 3, "serial", "S1", "createdAt", "2001-01-01T00:00:00Z")));
		Row row = service.run(Select.from("CheckService.Products")).single();
		assertNull(row.get("note"));
		assertNull(row.get("score"));
		assertEquals("S1", row.get("serial"));
		assertFalse("2001-01-01T00:00:00Z".equals(String.valueOf(row.get("createdAt"))));

		// Serial stays S1 on update while name changes, so it may only be set on insert.
		service.run(Update.entity("CheckService.Products").data(Map.of("ID", 1, "serial", "S2", "name", "Pencil")));
		row = service.run(Select.from("CheckService.Products")).single();
		assertEquals("S1", row.get("serial"));
		assertEquals("Pencil", row.get("name"));

		// an element read-only by an expression is dropped for the rows where it holds
		service.run(Insert.into("CheckService.Products").entry(product("ID", 2, "locked", true)));
		// Product 2 is locked, so its label is dropped and only product 1 takes "a".
		service.run(Update.entity("CheckService.Products").entries(List.of(Map.of("ID", 1, "label", "a"), Map.of("ID", 2, "label", "b"), product("ID", null))));
		assertEquals(Arrays.asList("a", null), service.run(Select.from("CheckService.Products").columns("label")).stream().map(r -> r.get("label")).toList());
	}

	@Test
	void capabilitiesAndSingletons() {
		ApplicationService service = start(false);
		// Archive refuses insert, update and delete; Log only refuses update and Kept only refuses
		// delete.
		fails(CdsErrorStatuses.ENTITY_NOT_INSERTABLE, () -> service.run(Insert.into("CheckService.Archive").entry(Map.of("ID", 1))));
		fails(CdsErrorStatuses.ENTITY_NOT_UPDATABLE, () -> service.run(Update.entity("CheckService.Archive").data(Map.of("ID", 1))));
		fails(CdsErrorStatuses.ENTITY_NOT_DELETABLE, () -> service.run(Delete.from("CheckService.Archive")));
		service.run(Insert.into("CheckService.Log").entry(Map.of("ID", 1)));
		fails(CdsErrorStatuses.ENTITY_NOT_UPDATABLE, () -> service.run(Update.entity("CheckService.Log").data(Map.of("ID", 1))));
		service.run(Insert.into("CheckService.Kept").entry(Map.of("ID", 1)));
		fails(CdsErrorStatuses.ENTITY_NOT_DELETABLE, () -> service.run(Delete.from("CheckService.Kept")));

		// Settings is read with single, which expects exactly one row.
		service.run(Insert.into("CheckService.Settings").entry(Map.of("ID", 7, "theme", "dark")));
		assertEquals("dark", service.run(Select.from("CheckService.Settings")).single().get("theme"));
	}

	@Test
	void implicitSorting() {
		ApplicationService service = start(false);
		service.run(Insert.into("CheckService.Notes").entries(List.of(Map.of("ID", 3, "rank", 1), Map.of("ID", 1, "rank", 2), Map.of("ID", 2, "rank", 3))));
		// No orderBy is given, yet ranks come back 3, 2, 1, so Notes is sorted by rank descending.
		assertEquals(List.of(3, 2, 1), service.run(Select.from("CheckService.Notes").columns("rank")).stream().map(r -> r.get("rank")).toList());
		service.run(Insert.into("CheckService.Suppliers").entries(List.of(Map.of("ID", 9), Map.of("ID", 4), Map.of("ID", 6))));
		// The suppliers 1, 4, 6 and 9 come back in ID order; limit(2, 1) skips 1 and returns 4 and
		// 6.
		assertEquals(List.of(4, 6), service.run(Select.from("CheckService.Suppliers").columns("ID").limit(2, 1)).stream().map(r -> r.get("ID")).toList());
	}
}
