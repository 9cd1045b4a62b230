// Stand-in for the API this library is written against: an action definition.
package com.sap.cds.reflect;

public interface CdsAction extends CdsOperation {

	@Override
	default CdsKind getKind() {
		return CdsKind.ACTION;
	}

}
