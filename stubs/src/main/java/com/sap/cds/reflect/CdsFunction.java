// Stand-in for the API this library is written against: a function definition.
package com.sap.cds.reflect;

public interface CdsFunction extends CdsOperation {

	@Override
	default CdsKind getKind() {
		return CdsKind.FUNCTION;
	}

}
