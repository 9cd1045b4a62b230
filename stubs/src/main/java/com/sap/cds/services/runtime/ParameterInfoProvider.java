// Stand-in for the API this library is written against: provides the parameters of a request.
package com.sap.cds.services.runtime;

import com.sap.cds.services.request.ParameterInfo;

@FunctionalInterface
public interface ParameterInfoProvider extends CdsProvider<ParameterInfoProvider> {

	ParameterInfo get();
}
