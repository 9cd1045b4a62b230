/*
 * Starts a full CDS runtime on the bookshop.csn model, with CSV folders from the test resources
 * and a chosen CSV initialization mode. It then reads the CatalogService authors back to see which
 * rows the CSV loading left behind. Folders with bad files are expected to abort the start with a
 * ServiceException.
 */
package com.sap.cds.services.impl.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.Select;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.CdsErrorStatuses;

class CsvDataLoaderTest {

	/**
	 * Each folder name is prefixed with the csv resource directory and passed as a list property.
	 * The tests expect CSV errors to be thrown from this call, not later.
	 */
	private static CdsRuntime start(String mode, String... folders) {
		return CdsRuntimeConfigurer.create(new SimplePropertiesProvider(Map.of("cds.dataSource.csv.paths",
				List.of(folders).stream().map(f -> "src/test/resources/csv/" + f).toList(), "cds.dataSource.csv.initializationMode", mode)))
				.cdsModel("bookshop.csn").serviceConfigurations().eventHandlerConfigurations().providerConfigurations().complete();
	}

	/**
	 * Ordering by ID makes the compared name lists independent of the order in which the database
	 * returns rows.
	 */
	private static List<Object> names(CdsRuntime runtime) {
		return runtime.getServiceCatalog().getService(ApplicationService.class, "CatalogService")
				.run(Select.from("CatalogService.Authors").orderBy(a -> a.get("ID").asc())).stream().map(r -> r.get("name")).toList();
	}

	@Test
	void filesAreInsertedOrUpsertedWhenAlways() {
		// inserting the second file fails on the existing key, so its rows are skipped
		assertEquals(List.of("Emily"), names(start("embedded", "first", "second")));
		// Under "always", the first author's name now comes from the later file, and a further
		// author appears, so rows with existing keys are overwritten instead of skipped.
		assertEquals(List.of("Emily Brontë", "Edgar Allan Poe"), names(start("always", "first", "second")));
	}

	@Test
	void unknownColumnsAndWrongTypesFailTheStart() {
		// Both failures throw the same exception type, so only the error status tells an unknown
		// column apart from a type mismatch.
		assertEquals(CdsErrorStatuses.INVALID_CSV_FILE_UNKNOWNCOLUMN,
				assertThrows(ServiceException.class, () -> start("embedded", "unknown")).getErrorStatus());
		assertEquals(CdsErrorStatuses.INVALID_CSV_FILE_TYPEMISMATCH,
				assertThrows(ServiceException.class, () -> start("embedded", "mismatch")).getErrorStatus());
	}
}
