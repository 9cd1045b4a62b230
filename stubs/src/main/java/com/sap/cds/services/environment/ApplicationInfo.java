// Stand-in for the API this library is written against: information about the running application.
package com.sap.cds.services.environment;

public interface ApplicationInfo {

	/** The name of the application, null if unknown. */
	String getName();

}
