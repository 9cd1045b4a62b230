// Stand-in for the API this library is written against: runs code in a new change set.
package com.sap.cds.services.runtime;

import java.util.function.Consumer;
import java.util.function.Function;

import com.sap.cds.services.changeset.ChangeSetContext;

public interface ChangeSetContextRunner {

	void run(Consumer<ChangeSetContext> changeSetHandler);

	<T> T run(Function<ChangeSetContext, T> changeSetHandler);
}
