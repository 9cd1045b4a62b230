// Stand-in for the API this library is written against: access to the change set of the current thread.
package com.sap.cds.services.changeset;

public interface ChangeSetContextAccessor {

	boolean isActive();

	ChangeSetContext getCurrent();
}
