// Stand-in for the API this library is written against: the change set as its owner sees it: members, closing.
package com.sap.cds.services.changeset;

import com.sap.cds.services.CoreFactory;

public interface ChangeSetContextSPI extends ChangeSetContext, AutoCloseable {

	static ChangeSetContextSPI open() {
		return CoreFactory.INSTANCE.createChangeSetContextSPI();
	}

	void register(ChangeSetMember member);

	boolean hasChangeSetMember(String name);

	@Override
	void close();
}
