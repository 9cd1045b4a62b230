// Stand-in for the API this library is written against: a reference to an entity or a path as built ref.
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

public interface StructuredTypeRef extends CqnStructuredTypeRef {
}
