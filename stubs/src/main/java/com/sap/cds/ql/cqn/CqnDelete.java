// Stand-in for the API this library is written against: a delete statement.
package com.sap.cds.ql.cqn;

public interface CqnDelete extends CqnFilterableStatement {
}
