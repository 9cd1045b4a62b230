// Stand-in for the API this library is written against: an upsert statement.
package com.sap.cds.ql.cqn;

public interface CqnUpsert extends CqnXsert {
}
