// Stand-in for the API this library is written against: a unit of work whose changes complete or cancel together.
package com.sap.cds.services.changeset;

import com.sap.cds.services.CoreFactory;

public interface ChangeSetContext {

	ChangeSetContextAccessor accessor = CoreFactory.INSTANCE.createChangeSetContextAccessor();

	static ChangeSetContext getCurrent() {
		return accessor.getCurrent();
	}

	static boolean isActive() {
		return accessor.isActive();
	}

	int getId();

	void register(ChangeSetListener listener);

	void markForCancel();

	boolean isMarkedForCancel();
}
