// Stand-in for the API this library is written against: a named piece of information about the running library, at a chosen level of detail.
package com.sap.cds.services.utils.info;

import java.util.Map;

public interface CdsInfo {

	enum Details {
		LOW, MEDIUM, HIGH
	}

	String name();

	Map<String, Object> info(Details details);
}
