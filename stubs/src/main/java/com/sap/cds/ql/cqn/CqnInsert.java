// Stand-in for the API this library is written against: an insert statement.
package com.sap.cds.ql.cqn;

public interface CqnInsert extends CqnXsert {
}
