// Stand-in for the API this library is written against: provides the feature toggles of a request.
package com.sap.cds.services.runtime;

import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.UserInfo;

@FunctionalInterface
public interface FeatureTogglesInfoProvider extends CdsProvider<FeatureTogglesInfoProvider> {

	FeatureTogglesInfo get(UserInfo userInfo, ParameterInfo parameterInfo);
}
