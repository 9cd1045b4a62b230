// Stand-in for the API this library is written against: a boolean condition.
package com.sap.cds.ql.cqn;

public interface CqnPredicate extends CqnValue {
}
