// Stand-in for the API this library is written against: an event definition with its elements.
package com.sap.cds.reflect;

public interface CdsEvent extends CdsStructuredType {

	@Override
	default CdsKind getKind() {
		return CdsKind.EVENT;
	}

}
