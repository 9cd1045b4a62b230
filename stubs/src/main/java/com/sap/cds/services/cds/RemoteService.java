// Stand-in for the API this library is written against: a CQN service that stands for a service of another application.
package com.sap.cds.services.cds;

import com.sap.cds.reflect.CdsService;

public interface RemoteService extends CqnService {

	CdsService getDefinition();

}
