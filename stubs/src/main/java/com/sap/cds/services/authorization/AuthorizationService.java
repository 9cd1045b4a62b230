// Stand-in for the API this library is written against: the service that decides which events a user may send and which rows he may see.
package com.sap.cds.services.authorization;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.services.Service;

public interface AuthorizationService extends Service {

	boolean hasServiceAccess(String serviceName, String eventName);

	boolean hasEntityAccess(String entityName, String eventName, CqnStatement query);

	boolean hasActionAccess(String entityName, String actionName);

	boolean hasFunctionAccess(String entityName, String functionName);

	/** The row filter for the event on the entity, or null when all rows are allowed. */
	CqnPredicate calcWhereCondition(String entityName, String eventName);

}
