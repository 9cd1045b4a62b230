// Stand-in for the database: registers the in-memory "PersistenceService$Default" and fills it from CSV files when the application is prepared.
package com.sap.cds.stub.persistence;

import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.application.ApplicationPreparedEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.persistence.CsvDataLoader;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

public class PersistenceConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		if (configurer.getCdsRuntime().getServiceCatalog().getService(PersistenceService.DEFAULT_NAME) == null) {
			configurer.service(new InMemoryPersistenceService(PersistenceService.DEFAULT_NAME, configurer.getCdsRuntime()));
		}
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		configurer.eventHandler(new CsvLoadHandler(configurer.getCdsRuntime()));
	}

	/** Loads the CSV files of cds.dataSource.csv, unless its initialization mode is "never". */
	@ServiceName(value = "*", type = ApplicationLifecycleService.class)
	public static class CsvLoadHandler implements EventHandler {

		private final CdsRuntime runtime;

		CsvLoadHandler(CdsRuntime runtime) {
			this.runtime = runtime;
		}

		@Before
		public void load(ApplicationPreparedEventContext context) {
			PersistenceService db = runtime.getServiceCatalog().getService(PersistenceService.class, PersistenceService.DEFAULT_NAME);
			String mode = runtime.getEnvironment().getCdsProperties().getDataSource().getCsv().getInitializationMode();
			// Every initialization mode except "never" loads here. The library loads with
			// "embedded", its default, only into an embedded database, and with "always" into any
			// database.
			if (db != null && !"never".equals(mode)) {
				new CsvDataLoader(db, runtime).load();
			}
		}
	}
}
