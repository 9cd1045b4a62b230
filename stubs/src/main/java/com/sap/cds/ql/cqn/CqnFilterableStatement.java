// Stand-in for the API this library is written against: a statement with a where condition.
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnFilterableStatement extends CqnStatement {

	Optional<CqnPredicate> where();
}
