// Stand-in for the API this library is written against: lock mode of a select.
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnLock {

	enum Mode {
		SHARED, EXCLUSIVE
	}

	Mode mode();

	Optional<Integer> timeout();
}
