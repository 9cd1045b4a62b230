package com.sap.cds.services.impl;

import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;

/**
 * Extended service catalog.
 */
public interface ServiceCatalogSPI extends ServiceCatalog {

	/**
	 * Registers the service with this {@link ServiceCatalog}.
	 * 
	 * @param service the service added to the catalog
	 */
	public void register(Service service);
}
