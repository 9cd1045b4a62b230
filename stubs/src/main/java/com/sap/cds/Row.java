// Stand-in for the API this library is written against: a row of a Result.
package com.sap.cds;

import com.sap.cds.ql.StructuredType;

public interface Row extends CdsData {

	/** A reference to the entity of this row, filtered by the row's key values. */
	StructuredType<?> ref();

}
