// Stand-in for the API this library is written against: a CQN service bound to a service definition of the model.
package com.sap.cds.services.cds;

import com.sap.cds.reflect.CdsService;

public interface ApplicationService extends CqnService {

	CdsService getDefinition();

}
