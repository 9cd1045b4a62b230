// Stand-in for the API this library is written against: a named piece of information about the running library, at a chosen level of detail.
package com.sap.cds.services.utils.info;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeAware;

public interface CdsInfo {

	enum Details {
		LOW, MEDIUM, HIGH
	}

	String name();

	Map<String, Object> info(Details details);

	/** The entries registered with ServiceLoader; those that are CdsRuntimeAware are given the runtime. */
	static List<CdsInfo> load(CdsRuntime runtime) {
		return ServiceLoader.load(CdsInfo.class).stream().map(ServiceLoader.Provider::get).peek(info -> {
			if (info instanceof CdsRuntimeAware aware) {
				aware.setCdsRuntime(runtime);
			}
		}).toList();
	}
}
