// Stand-in for the API this library is written against: is told before and after a change set closes.
package com.sap.cds.services.changeset;

public interface ChangeSetListener {

	default void beforeClose() {
	}

	default void afterClose(boolean completed) {
	}
}
