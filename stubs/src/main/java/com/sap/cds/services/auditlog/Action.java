// Stand-in for the API this library is written against: the kind of a logged modification or configuration change.
package com.sap.cds.services.auditlog;

public enum Action {
	CREATE, UPDATE, DELETE
}
