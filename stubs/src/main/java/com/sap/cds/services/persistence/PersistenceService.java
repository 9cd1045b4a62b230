// Stand-in for the API this library is written against: the CQN service that stores and reads the data of the database.
package com.sap.cds.services.persistence;

import com.sap.cds.services.cds.CqnService;

public interface PersistenceService extends CqnService {

	String DEFAULT_NAME = "PersistenceService$Default";

}
