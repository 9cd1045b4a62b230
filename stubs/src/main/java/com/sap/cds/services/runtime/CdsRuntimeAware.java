// Stand-in for the API this library is written against: a class told the runtime it is part of.
package com.sap.cds.services.runtime;

public interface CdsRuntimeAware {

	void setCdsRuntime(CdsRuntime runtime);
}
