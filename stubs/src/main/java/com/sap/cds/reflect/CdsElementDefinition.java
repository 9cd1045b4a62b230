// Stand-in for the API this library is written against: what elements and parameters have in common.
package com.sap.cds.reflect;

public interface CdsElementDefinition extends CdsAnnotatable {

	String getName();

	<T extends CdsType> T getType();

}
