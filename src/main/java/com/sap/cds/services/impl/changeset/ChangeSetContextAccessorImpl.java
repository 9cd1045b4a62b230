/*
 * Reports the change set context of the current execution by delegating to ChangeSetContextImpl;
 * the accessor counts as active exactly when such a context exists.
 */
package com.sap.cds.services.impl.changeset;

import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetContextAccessor;

public class ChangeSetContextAccessorImpl implements ChangeSetContextAccessor {

	@Override
	public boolean isActive() {
		return getCurrent() != null;
	}

	@Override
	public ChangeSetContext getCurrent() {
		return ChangeSetContextImpl.getCurrent();
	}

}
