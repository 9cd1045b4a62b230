// Stand-in for the API this library is written against: a transactional resource that a change set completes or cancels.
package com.sap.cds.services.changeset;

public interface ChangeSetMember {

	String getName();

	void complete();

	void cancel();

	boolean isMarkedForCancel();
}
