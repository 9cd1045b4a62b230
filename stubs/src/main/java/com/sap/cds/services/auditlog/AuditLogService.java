// Stand-in for the API this library is written against: the service that records accesses to and changes of personal data.
package com.sap.cds.services.auditlog;

import java.util.List;

import com.sap.cds.services.Service;

public interface AuditLogService extends Service {

	void logDataAccess(List<Access> accesses);

	void logDataModification(List<DataModification> modifications);

	void logConfigChange(Action action, List<ConfigChange> configurations);

	void logSecurityEvent(String action, String data);

}
